/*
 * Forwards text and the quality flag to the system synthesizer's word fallback speech.
 */
package com.aldavia.app

import com.aldavia.media.SystemSpeechSynthesizer

internal class WordFallbackFunction(private val synthesizer: SystemSpeechSynthesizer) {
    suspend operator fun invoke(text: String, isHighQuality: Boolean) =
        synthesizer.speakWordFallback(text, isHighQuality)
}
