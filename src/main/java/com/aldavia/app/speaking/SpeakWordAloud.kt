package com.aldavia.app.speaking

import com.aldavia.app.AppServices

/**
 * Speaks the word with no source argument, unlike speakSource.
 * Only the word is passed to speakWord. No source is given.
 */
private suspend fun speakWordAloud(services: AppServices, word: String) {
    services.speakWord(word)
}
