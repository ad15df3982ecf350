/*
 * Holds one tier of an expression-upgrade tree: English and Chinese text, its chunks, and a level.
 */
package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 表达升级树里的单个层级：
 * 入门 → 日常地道 → 雅思 7+。
 */
@Serializable
data class RewriteTier(
    val level: Level,
    val en: String,
    val zh: String,
    val chunks: List<Pair>,
) {
    /**
     * Levels serialize as their Chinese labels, which match each zh value.
     */
    @Serializable
    enum class Level(val zh: String) {
        @SerialName("入门")
        BASIC("入门"),

        @SerialName("日常地道")
        DAILY("日常地道"),

        @SerialName("雅思 7+")
        IELTS("雅思 7+"),
    }
}
