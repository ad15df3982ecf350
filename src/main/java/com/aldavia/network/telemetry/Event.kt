package com.aldavia.network.telemetry

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A product analytics event.
 */
@Serializable
data class Event(
    val name: String,
    val ts: String,
    val session_id: String,
    val screen: String,
    val props: JsonObject,
)
