package com.aldavia.network

/** Speech audio for a sentence at the given [speed] and [voice]. */
interface SentenceAudioApi {
    /**
     * Returns raw audio bytes; [voice] may be null when none is chosen.
     */
    suspend fun sentenceAudio(text: String, speed: Double, voice: String?): ByteArray
}
