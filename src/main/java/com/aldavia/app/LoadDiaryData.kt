package com.aldavia.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun AppServices.loadDiaryData() {
    // Both loads run concurrently, and a null result falls back to empty.
    coroutineScope {
        val knownResult = async { loadKnownWords() }
        val entriesResult = async { loadDiaryEntries() }
        known = knownResult.await() ?: emptySet()
        entries = entriesResult.await() ?: emptyList()
    }
}
