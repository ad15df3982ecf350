/*
 * Adapts the system synthesizer to the SpeechSynthesizer interface by forwarding speak and stop
 * calls.
 */
package com.aldavia.app

import com.aldavia.domain.Accent
import com.aldavia.media.SpeechSynthesizer
import com.aldavia.media.SystemSpeechSynthesizer

internal class SpeechSynthesizerAdapter(
    private val system: SystemSpeechSynthesizer,
) : SpeechSynthesizer {
    /**
     * The accent argument is dropped; text always goes to the word fallback speech.
     */
    override suspend fun speak(text: String, accent: Accent) =
        system.speakWordFallback(text)

    override fun stop() = system.stop()
}
