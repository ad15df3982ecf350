/*
 * Speaks only the word text of a scored word, passing its source along.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.WordScore

private suspend fun speakWordScore(services: AppServices, word: WordScore, source: Any?) {
    services.speakWord(word.word, source)
}
