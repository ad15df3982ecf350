/*
 * Contract shared by SpeechRouter and the synthesizers it routes utterances to.
 */
package com.aldavia.media

import com.aldavia.domain.Accent

/** A text-to-speech engine. */
interface SpeechSynthesizer {
    suspend fun speak(text: String, accent: Accent)
    fun stop()
}
