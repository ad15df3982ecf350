package com.aldavia.app.capture

import com.aldavia.app.AppServices
import com.aldavia.domain.DiaryEntry

// Saves a captured shot together with its diary entry.
internal class CaptureScreenShootSave(private val services: AppServices) {
    suspend operator fun invoke(entry: DiaryEntry, bytes: ByteArray?) {
        // Suspends until services.save returns. Its exceptions reach the caller.
        services.save(entry, bytes)
    }
}
