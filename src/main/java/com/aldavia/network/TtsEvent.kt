/*
 * Events of a text-to-speech stream: format and rate, PCM bytes, end, quota percent, or an error.
 */
package com.aldavia.network

sealed interface TtsEvent {
    data class Format(val format: String, val rate: Int) : TtsEvent

    /**
     * A plain class, so equality compares array references, not bytes.
     */
    class Pcm(val bytes: ByteArray) : TtsEvent

    data object End : TtsEvent

    data class Quota(val percent: Int) : TtsEvent

    data class Error(
        val code: String,
        val scope: String? = null,
        val retryAfter: Int? = null,
    ) : TtsEvent
}
