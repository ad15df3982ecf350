/*
 * Suspends until it yields the raw audio bytes for one word.
 */
package com.aldavia.network

interface WordAudioApi {
    suspend fun wordAudio(word: String): ByteArray
}
