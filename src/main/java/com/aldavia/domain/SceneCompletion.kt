package com.aldavia.domain

import kotlinx.serialization.Serializable

/**
 * 一段场景剧情的完成记录。
 */
@Serializable
data class SceneCompletion(
    val day: String,
    val dialogId: String,
    val rounds: Int,
    val stars: Int,
)
