/*
 * Updates the known-word set, then persists it through bestEffort.
 */
package com.aldavia.app

internal suspend fun AppServices.setKnownWord(isKnown: Boolean, key: String) {
    // Marking an already known key logs nothing.
    if (isKnown && key !in known) telemetry?.event("word_save")
    known = if (isKnown) known + key else known - key
    bestEffort { persistKnown() }
}
