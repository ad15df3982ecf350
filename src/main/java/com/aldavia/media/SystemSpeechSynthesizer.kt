package com.aldavia.media

import com.aldavia.domain.Accent
import java.util.Locale

/**
 * A new Accent value will not compile until it is mapped here.
 */
val Accent.locale: Locale get() = when (this) {
    Accent.US -> Locale.US
    Accent.UK -> Locale.UK
}
