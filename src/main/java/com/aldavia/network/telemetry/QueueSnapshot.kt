/*
 * Serializable holder of pending events and an optional batch, both empty or absent by default.
 */
package com.aldavia.network.telemetry

import kotlinx.serialization.Serializable

@Serializable
data class QueueSnapshot(
  val pending: List<Event> = emptyList(),
  val batch: Batch? = null,
)
