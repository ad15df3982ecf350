/*
 * Supplies word audio bytes to the cloud speech synthesizer from the selected backend API.
 */
package com.aldavia.app

import com.aldavia.media.CloudSpeechSynthesizer
import com.aldavia.network.AldaViaApi
import com.aldavia.network.WordAudioApi
import java.io.IOException

internal class WordAudioClient(private val selectedApi: AldaViaApi?) : CloudSpeechSynthesizer.Client {
    /**
     * Throws IOException when no API is selected or it does not implement WordAudioApi, so callers
     * see a failure.
     */
    override suspend fun synthesize(text: String): ByteArray =
        (selectedApi as? WordAudioApi)?.wordAudio(text) ?: throw IOException("Word audio unavailable")
}
