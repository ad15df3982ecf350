package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.WordScore

/**
 * Speaks only the score's word and forwards the given source.
 * Only score.word is spoken; the other WordScore fields are ignored here.
 */
internal suspend fun speakScoredWord(services: AppServices, score: WordScore, source: Any?) {
    services.speakWord(score.word, source)
}
