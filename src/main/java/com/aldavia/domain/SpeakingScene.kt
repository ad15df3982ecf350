/*
 * Serializable scene record grouping identifying strings with its scene words and dialogs.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class SpeakingScene(
    val id: String,
    val category: String,
    val name: String,
    val color: String,
    val words: List<SceneWord>,
    val dialogs: List<SceneDialog>,
)
