/*
 * Fetches sentence audio bytes from the selected backend API for given text, speed and language.
 */
package com.aldavia.app

import com.aldavia.network.SentenceAudioApi
import com.aldavia.network.AldaViaApi
import java.io.IOException

internal class SentenceAudioFunction(private val selectedApi: AldaViaApi?) {
    /**
     * A null API or one that does not implement SentenceAudioApi both raise IOException.
     */
    suspend operator fun invoke(text: String, speed: Double, language: String): ByteArray =
        (selectedApi as? SentenceAudioApi)?.sentenceAudio(text, speed, language)
            ?: throw IOException("Sentence audio unavailable")
}
