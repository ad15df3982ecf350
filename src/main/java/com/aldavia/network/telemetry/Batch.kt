/*
 * A serializable list of events whose id defaults to a fresh random UUID.
 */
package com.aldavia.network.telemetry

import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class Batch(val batch_id: String = UUID.randomUUID().toString(), val events: List<Event>)
