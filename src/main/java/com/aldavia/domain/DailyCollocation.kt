/*
 * Pairs two strings, en and zh, in a kotlinx.serialization data class.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class DailyCollocation(
    val en: String,
    val zh: String
)
