package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.WordScore

/**
 * Speaks only the score's word and forwards the given source.
 */
private suspend fun speakScoredWord(services: AppServices, score: WordScore, source: Any?) {
    services.speakWord(score.word, source)
}
