/*
 * Serializable score record; words, fluency and integrity may be omitted when decoding.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class SentenceScore(
    val overall: Int,
    val words: List<WordScore> = emptyList(),
    val fluency: Int? = null,
    val integrity: Int? = null,
)
