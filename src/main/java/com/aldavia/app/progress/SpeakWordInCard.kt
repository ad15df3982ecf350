/*
 * Speaks a daily word from a card, passing the caller's source through unchanged.
 */
package com.aldavia.app.progress

import com.aldavia.app.AppServices
import com.aldavia.domain.DailyWord

suspend fun speakWordInCard(services: AppServices, word: DailyWord, source: Any) {
    services.speakWord(word.word, source)
}
