/*
 * Saves the entry with no photo; returns true unless save throws.
 */
package com.aldavia.app

import com.aldavia.domain.DiaryEntry

internal suspend fun AppServices.savePosterEntry(entry: DiaryEntry): Boolean {
    diary.save(entry, null)
    return true
}
