/*
 * Serializable score for a phone string; pherr defaults to 0 and letters to null.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class PhoneScore(
    val phone: String,
    val score: Int,
    val pherr: Int = 0,
    val letters: String? = null,
)
