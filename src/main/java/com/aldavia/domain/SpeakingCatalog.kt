/*
 * Serializable catalog grouping a version string, categories, scenes and a string-to-string photo
 * map.
 */
package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpeakingCatalog(
    val version: String,
    val categories: List<SpeakingCategory>,
    @SerialName("photo_map") val photoMap: Map<String, String>,
    val scenes: List<SpeakingScene>,
)
