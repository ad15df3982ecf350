/*
 * A serializable data class holding two text fields, en and zh.
 */
package com.aldavia.network

import kotlinx.serialization.Serializable

@Serializable
data class HintLine(val en: String, val zh: String)
