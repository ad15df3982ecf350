package com.aldavia.network

import kotlinx.serialization.json.JsonElement

/** Result of [SpeakApi.scenes]. */
data class SceneCatalog(
    val etag: String,
    val body: JsonElement?,
    val notModified: Boolean = false,
)
