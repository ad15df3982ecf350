/*
 * Serializable data class holding two strings, en and zh, with value equality.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class Pair(
    val en: String,
    val zh: String
)
