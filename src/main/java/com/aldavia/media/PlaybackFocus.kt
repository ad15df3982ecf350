/*
 * Keeps at most one active playback request; starting a new one stops the previous one first. All
 * state changes hold the object's monitor.
 */
package com.aldavia.media

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 同一时间只允许一个媒体源播放。 */
object PlaybackFocus {
    class Request(
        val text: String,
        val source: Any?,
        internal val stop: () -> Unit,
    )

    private val state = MutableStateFlow<Request?>(null)
    val current: StateFlow<Request?> = state.asStateFlow()

    @Synchronized
    fun begin(text: String, source: Any?, stop: () -> Unit): Request {
        /**
         * The old request's stop callback runs before the new request is stored.
         */
        this.stop()
        return Request(text, source, stop).also { state.value = it }
    }

    @Synchronized
    fun finish(request: Request?) {
        // Identity check, so a finished older request cannot clear a newer one.
        if (state.value === request) state.value = null
    }

    @Synchronized
    fun stop() {
        val request = state.value
        // State is cleared before the callback runs, so a finish call inside it does nothing.
        state.value = null
        request?.stop?.invoke()
    }

    @Synchronized
    fun stopSource(source: Any) {
        val request = state.value
        if (request?.source == source) stop()
    }
}
