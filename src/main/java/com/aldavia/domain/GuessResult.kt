package com.aldavia.domain

import kotlinx.serialization.Serializable

/**
 * A list of guessed options, each with a Chinese text, a confidence and a
 * one-line reason.
 */
@Serializable
data class GuessResult(
    val options: List<Option>,
) {
    @Serializable
    data class Option(
        val zh: String,
        val confidence: Double,
        val why: String,
    )
}
