package com.aldavia.domain

import java.util.Locale
import java.util.UUID

/** UUID → 大写 String。 */
val UUID.uuidString: String get() = toString().uppercase(Locale.ROOT)
