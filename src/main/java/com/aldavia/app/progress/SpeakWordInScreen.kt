/*
 * Speaks a daily word from a screen, making the same call as the card variant.
 */
package com.aldavia.app.progress

import com.aldavia.app.AppServices
import com.aldavia.domain.DailyWord

suspend fun speakWordInScreen(
    services: AppServices,
    word: DailyWord,
    source: Any
) {
    services.speakWord(word.word, source)
}
