/*
 * Covers the telemetry pieces without a network: TelemetryData.event checks names and tightens
 * props, EventQueue batches events and holds a batch until it is acknowledged by id, UploadPolicy
 * turns HTTP status codes into a next-send time, and PageSession emits page events and starts a
 * new id after a long background.
 */
package com.aldavia.network.telemetry

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class TelemetryQueueTest {
    /**
     * Builds an event on screen talk with session s1; the default name scene_turn is accepted.
     */
    private fun event(name: String = "scene_turn", props: JsonObject = JsonObject(emptyMap())) =
        TelemetryData.event(name, "talk", "s1", props)

    @Test fun eventsAreWhitelistedAndTheirPropsTightened() {
        // An unknown name throws, while an unknown screen is replaced by other.
        assertTrue(runCatching { event("made_up") }.isFailure)
        assertEquals("other", TelemetryData.event("scene_turn", "nowhere", "s1").screen)
        val clamped = event("record_too_short", buildJsonObject { put("secs", 75); put("extra", "x") })
        // secs of 75 is clamped to 60 and the extra key is removed.
        assertEquals(JsonObject(mapOf("secs" to JsonPrimitive(60L))), clamped.props)
        assertTrue(runCatching { event("error_shown", buildJsonObject { put("code", "weird") }) }.isFailure)
        // launch_ms of 75000 is dropped rather than clamped, leaving only cold.
        val open = event("app_open", buildJsonObject { put("cold", true); put("launch_ms", 75_000) })
        assertEquals(setOf("cold"), open.props.keys)
    }

    @Test fun anUnacknowledgedBatchIsResentAsIsAndThePendingQueueIsBounded() {
        val queue = EventQueue()
        repeat(60) { queue.add(event()) }
        val first = queue.next()!!
        assertEquals(50, first.events.size)
        // next takes at most 50 events and returns the same batch object until that batch's id is
        // acknowledged; an unknown id changes nothing.
        assertSame(first, queue.next())
        queue.acknowledge("other-id")
        assertSame(first, queue.next())
        queue.acknowledge(first.batch_id)
        val second = queue.next()!!
        assertEquals(10, second.events.size)
        assertNotEquals(first.batch_id, second.batch_id)
        // In-flight events count toward the cap but are never evicted.
        repeat(600) { queue.add(event()) }
        // 10 in-flight events plus 600 added leave the size at the cap of 500.
        assertEquals(500, queue.size)
        // A queue rebuilt from snapshot hands out the same in-flight batch first.
        assertEquals(second, EventQueue(queue.snapshot()).next())
        // A single event over the 16 KiB body cap is dropped instead of stalling the queue.
        val big = EventQueue().apply { add(event().copy(screen = "x".repeat(17_000))); add(event()) }
        assertEquals(1, big.next()!!.events.size)
        assertNull(EventQueue().next())
    }

    @Test fun uploadsBackOffPauseForConsentAndStopForUpgrades() {
        val policy = UploadPolicy()
        assertFalse(policy.result(500, 0))
        // A failure returns false and sets retryAt; the first 500 at time 0 gives 30000.
        assertEquals(30_000L, policy.retryAt)
        assertFalse(policy.canSend(29_999))
        policy.result(500, 100_000)
        // The second failure doubles the delay to 60000, counted from the failure time: 100000 +
        // 60000 = 160000.
        assertEquals(160_000L, policy.retryAt)
        repeat(5) { policy.result(503, 0) }
        policy.result(503, 0)
        // Continued failures keep doubling the delay until it stops at 600000.
        assertEquals(600_000L, policy.retryAt)
        policy.result(429, 0, retrySeconds = 7)
        // A 429 with retrySeconds uses that value in place of the backoff.
        assertEquals(7_000L, policy.retryAt)
        assertTrue(policy.result(204, 1))
        assertTrue(policy.canSend(1))
        policy.result(500, 0)
        // The 204 returned true and reset the backoff, so the next 500 starts again at 30000.
        assertEquals(30_000L, policy.retryAt)
        policy.result(403, 0)
        // A 403 pauses sending until resumeConsent, while a 426 blocks it at any time.
        assertFalse(policy.canSend(Long.MAX_VALUE))
        policy.resumeConsent()
        assertTrue(policy.canSend(0))
        policy.result(426, 0)
        assertFalse(policy.canSend(Long.MAX_VALUE))
    }

    @Test fun aLongBackgroundStartsANewAppSession() {
        val emitted = mutableListOf<String>()
        // Each emission is recorded as name:screen:from, with from empty when props lack it.
        val page = PageSession { name, screen, props -> emitted += "$name:$screen:${props["from"] ?: ""}" }
        page.foreground(0)
        page.page("today", 0)
        page.page("talk", 1_000)
        val firstId = page.id
        page.background(2_000)
        page.foreground(2_000 + 30 * 60 * 1000L)
        // A background of exactly 30 minutes keeps the id, while 30 minutes and 2 ms below starts
        // a new one.
        assertEquals(firstId, page.id)
        page.background(2_001 + 30 * 60 * 1000L)
        page.foreground(2_002 + 60 * 60 * 1000L + 1)
        assertNotEquals(firstId, page.id)
        // app_open reports screen other, the second screen_view carries the previous page as from,
        // and app_background reports the current page.
        assertEquals(listOf("app_open:other:", "screen_view:today:", "screen_view:talk:\"today\"", "app_background:talk:"), emitted.take(4))
    }
}
