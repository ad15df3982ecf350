/*
 * Asks the app services to speak a scored word, passing the source value along unchanged.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.WordScore

internal class SpeakScoreAction(
    private val services: AppServices,
    private val score: WordScore,
    private val source: Any?,
) {
    suspend operator fun invoke() {
        services.speakWord(score.word, source)
    }
}
