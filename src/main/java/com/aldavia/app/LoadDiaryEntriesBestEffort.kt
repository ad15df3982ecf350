/*
 * Loads every diary entry through bestEffort; the result is nullable, so callers must handle null.
 */
package com.aldavia.app

import com.aldavia.domain.DiaryEntry
import kotlinx.coroutines.CoroutineScope

internal class LoadDiaryEntriesBestEffort(private val services: AppServices) {
    suspend operator fun invoke(scope: CoroutineScope): List<DiaryEntry>? =
        bestEffort { services.diary.loadAll() }
}
