package com.aldavia.media

/** A microphone that records one take at a time; [stop] hands back the take as a WAV recording. */
interface AudioRecorder {
    fun hasPermission(): Boolean

    /** [onInterrupted] fires when capture breaks off, [onLimit] when the take reaches its limit. */
    suspend fun start(onInterrupted: () -> Unit, onLimit: () -> Unit)

    /** Ends the take; null when nothing was recording. */
    suspend fun stop(): Recording?

    /** Drops the take, if any. */
    suspend fun cancel()
}
