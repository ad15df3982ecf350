/*
 * Fetches the audio file for one word and voice from the playback's word cache; the result may be
 * null.
 */
package com.aldavia.app.speaking

import java.io.File

internal class CachedWordLookup(
    private val playback: SpeakingPlayback,
    private val word: String,
    private val voice: String,
) {
    suspend operator fun invoke(): File? = playback.wordCache.get(word, voice)
}
