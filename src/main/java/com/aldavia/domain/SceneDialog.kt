/*
 * Holds one dialog scene as a serializable value: its role, situation, tasks, opening phrase and
 * warmup items.
 */
package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing.
 */
@Serializable
data class SceneDialog(
    val id: String,
    val name: String,
    val group: String,
    val level: String,
    val minutes: Int,
    @SerialName("published_at") val publishedAt: String,
    val role: SceneRole,
    val situation: String,
    val tasks: List<SceneTask>,
    val opening: ScenePhrase,
    val warmup: List<SceneWarmup>,
)
