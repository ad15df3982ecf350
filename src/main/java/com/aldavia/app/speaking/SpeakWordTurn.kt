/*
 * Suspending pass-through that waits for services.speakWord to finish for one word.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices

suspend fun speakWordTurn(services: AppServices, word: String) {
    services.speakWord(word)
}
