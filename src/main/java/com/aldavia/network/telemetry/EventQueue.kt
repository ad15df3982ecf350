package com.aldavia.network.telemetry

import java.util.UUID

/**
 * Bounded pending queue plus a resendable in-flight batch.
 */
internal class EventQueue(
    snapshot: QueueSnapshot = QueueSnapshot(),
) {
    private companion object {
        const val MAX_PENDING = 500
        const val MAX_BATCH_EVENTS = 50
        const val MAX_BATCH_BYTES = 16 * 1024
    }

    private val pending = snapshot.pending.toMutableList()
    var batch: Batch? = snapshot.batch
        private set

    val size: Int
        get() = pending.size + (batch?.events?.size ?: 0)

    /**
     * Append an event, evicting the oldest pending event once the queue is
     * full.
     *
     * @param event the event to enqueue.
     */
    fun add(event: Event) {
        // Size counts in-flight events too, but only pending events are evicted, so a batch
        // awaiting acknowledgement is never lost.
        while (size >= MAX_PENDING) pending.removeAt(0)
        pending.add(event)
    }

    /**
     * Build the next batch to send.
     *
     * If a batch is already in flight, return it unchanged so a resend reuses the
     * same `batch_id`; otherwise pack up to [MAX_BATCH_EVENTS] events within the
     * [MAX_BATCH_BYTES] body cap and mint a fresh `batch_id`. A single event larger
     * than the byte cap is dropped rather than stalling the queue. Returns `null`
     * when there is nothing to send.
     *
     * @return the in-flight or newly built [Batch], or `null` when empty.
     */
    fun next(): Batch? {
        batch?.let { return it }
        if (pending.isEmpty()) return null
        // Shrink the batch one event at a time from the tail until its encoded body fits the byte
        // cap; all attempts share the same batch_id.
        var count = minOf(MAX_BATCH_EVENTS, pending.size)
        val id = UUID.randomUUID().toString()
        while (count > 0) {
            val candidate = Batch(id, pending.take(count))
            val bytes = TelemetryData.json.encodeToString(Batch.serializer(), candidate).toByteArray().size
            if (bytes <= MAX_BATCH_BYTES) {
                repeat(count) { pending.removeAt(0) }
                batch = candidate
                return candidate
            }
            count--
        }
        // Not even one event fits, so drop the oldest and retry; each retry removes one pending
        // event, so this ends.
        pending.removeAt(0)
        return next()
    }

    /**
     * Clear the in-flight batch after the worker has accepted [id]; if no batch
     * is in flight, or [id] does not match the in-flight batch, this is a no-op.
     *
     * @param id the `batch_id` the worker acknowledged.
     */
    fun acknowledge(id: String) {
        // A stale or mismatched acknowledgement leaves the in-flight batch in place for resending.
        if (batch?.batch_id == id) batch = null
    }

    fun snapshot(): QueueSnapshot = QueueSnapshot(pending.toList(), batch)

    fun clear() {
        pending.clear()
        batch = null
    }
}
