/*
 * Serializable record of three strings, each required when decoding.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class DailySynonym(
    val word: String,
    val focus: String,
    val example: String
)
