package com.aldavia.app.capture

import com.aldavia.app.AppServices
import com.aldavia.domain.DiaryEntry

// Saves the finished entry, leaving the photo bytes at their default.
internal suspend fun saveCompleted(services: AppServices, completed: DiaryEntry) {
    // This suspends until saving returns, and failures propagate to the caller.
    services.save(completed)
}
