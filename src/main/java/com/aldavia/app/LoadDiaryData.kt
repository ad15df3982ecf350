/*
 * Starts both loads in parallel in one coroutine scope, then assigns the known words and the
 * entries.
 */
package com.aldavia.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun AppServices.loadDiaryData() {
    coroutineScope {
        val knownResult = async { LoadKnownWordsBestEffort(this@loadDiaryData)(this) }
        val entriesResult = async { LoadDiaryEntriesBestEffort(this@loadDiaryData)(this) }
        // A null result becomes an empty collection.
        known = knownResult.await() ?: emptySet()
        entries = entriesResult.await() ?: emptyList()
    }
}
