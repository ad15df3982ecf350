/*
 * Stores raw audio bytes for one word and voice in the playback's word cache and returns the file
 * the cache hands back.
 */
package com.aldavia.app.speaking

import java.io.File

internal class WordAudioStore(
    private val playback: SpeakingPlayback,
    private val word: String,
    private val voice: String,
    private val audio: ByteArray,
) {
    suspend operator fun invoke(): File = playback.wordCache.put(word, voice, audio)
}
