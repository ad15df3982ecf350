/*
 * Saves the known-word set, then refreshes vocabulary progress.
 */
package com.aldavia.app

internal suspend fun AppServices.persistKnown() {
    wordPrefs.saveKnown(known)
    updateVocabularyProgress()
}
