/*
 * Bundles scene practice state into one serializable value: dialog progress, scores, sessions,
 * completions and seen dialogs, each empty by default.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, kotlinx.serialization can decode input that omits any of
 * them.
 */
@Serializable
data class ScenePracticeData(
    val category: String = "all",
    val dialogs: Map<String, DialogProgress> = emptyMap(),
    val scores: List<PracticeScore> = emptyList(),
    val sessions: Map<String, String> = emptyMap(),
    val completions: Map<String, SceneCompletion> = emptyMap(),
    val seenCategoryDialogs: Set<String> = emptySet(),
)
