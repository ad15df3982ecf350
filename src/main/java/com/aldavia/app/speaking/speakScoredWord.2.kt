package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.WordScore

/**
 * Only score.word is spoken; the other WordScore fields are ignored here.
 */
private suspend fun speakScoredWord(services: AppServices, score: WordScore, source: Any?) =
    services.speakWord(score.word, source)
