/*
 * Removes the word from dailyWords when that map exists, then always recomputes vocabulary
 * progress.
 */
package com.aldavia.app.words

import com.aldavia.app.AppServices

internal suspend fun AppServices.removeWordAndUpdateProgress(wordKey: String) {
    dailyWords?.remove(wordKey)
    updateVocabularyProgress()
}
