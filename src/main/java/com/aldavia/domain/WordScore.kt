package com.aldavia.domain

import kotlinx.serialization.Serializable

/** 单词评分：总分与逐音素分。 */
@Serializable
data class WordScore(
    val word: String,
    val score: Int,
    val phones: List<PhoneScore> = emptyList(),
)
