package com.aldavia.app.speaking

import com.aldavia.app.AppServices

/**
 * Only the word is passed to speakWord. No source is given.
 */
private suspend fun speakWordAloud(services: AppServices, word: String) =
    services.speakWord(word)
