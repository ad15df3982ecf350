package com.aldavia.app.speaking

import com.aldavia.domain.SceneWord
import com.aldavia.network.SpeakSession

internal class TranscribeTask(private val model: SpeakingModel, private val wav: ByteArray, private val word: SceneWord, private val session: SpeakSession) {
    /**
     * Sends the recording with the expected text; session is required.
     */
    suspend operator fun invoke(): String {
        return model.api.asr(wav, word.en, session)
    }
}
