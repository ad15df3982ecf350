/*
 * Turns foreground, page and background calls into app_open, screen_view and app_background events
 * passed to emit. Foreground restarts the current page's clock, page closes the previous page only
 * while foregrounded, and background closes the current page and records when the app left.
 */
package com.aldavia.network.telemetry

import java.util.UUID

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * App-open → screen-view → app-background state machine. A background that
 * spans more than the inactivity timeout mints a new app `session_id`.
 */
internal class PageSession(private val emit: (name: String, screen: String, props: JsonObject) -> Unit) {
    private val timeout = 30 * 60 * 1000L
    var id: String = UUID.randomUUID().toString(); private set
    var screen = "other"; private set
    private var cold = true
    private var hasPage = false
    private var foregroundAt: Long? = null
    private var backgroundAt: Long? = null
    private var pageAt = 0L
    private var from: String? = null

    fun foreground(now: Long, launchMs: Long? = null) {
        if (foregroundAt != null) return
        // Example: a background at 0 and a foreground at 1,800,001 ms exceeds the 30-minute
        // timeout, so a new id is minted, while exactly 1,800,000 keeps the id.
        if (backgroundAt != null && now - backgroundAt!! > timeout) id = UUID.randomUUID().toString()
        foregroundAt = now; pageAt = now; from = null
        emit("app_open", screen, JsonObject(buildMap {
            put("cold", JsonPrimitive(cold))
            if (cold && launchMs != null) put("launch_ms", JsonPrimitive(launchMs))
        }))
        cold = false
    }

    fun page(next: String, now: Long) {
        // A repeat of the current screen is ignored, but the first call always records, even when
        // next is the default "other".
        if (next == screen && hasPage) return
        // While backgrounded, background has already closed the previous page, so no second
        // screen_view is emitted for it.
        if (foregroundAt != null && hasPage) endPage(now)
        from = if (hasPage) screen else null
        screen = next; pageAt = now; hasPage = true
    }

    fun background(now: Long) {
        val at = foregroundAt ?: return
        endPage(now)
        emit("app_background", screen, JsonObject(mapOf("duration_ms" to JsonPrimitive(now - at))))
        foregroundAt = null; backgroundAt = now; from = null
    }

    private fun endPage(now: Long) {
        if (!hasPage) return
        emit("screen_view", screen, JsonObject(buildMap {
            put("duration_ms", JsonPrimitive(now - pageAt))
            from?.let { put("from", JsonPrimitive(it)) }
        }))
    }
}
