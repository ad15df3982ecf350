/*
 * Writes a poster onto the stored diary entry, marks it as saved, and reports success or failure
 * through a toast.
 */
package com.aldavia.app.poster

import androidx.compose.runtime.MutableState
import com.aldavia.app.AppServices
import com.aldavia.app.archive.DayText
import com.aldavia.domain.DiaryEntry

suspend fun savePosterEntry(
    services: AppServices,
    entry: DiaryEntry,
    model: PosterModel,
    onSaved: () -> Unit,
    saving: MutableState<Boolean>,
) {
    try {
        // If the entry no longer exists, nothing is saved, no toast is shown and onSaved is not
        // called.
        services.entry(entry.id)?.let { current ->
            if (services.savePoster(current.copy(poster = model.poster, savedPoster = true))) {
                services.toast = "已存进 ${DayText.monthDay(current.createdAt)} 这一页 📖"
                onSaved()
            } else {
                services.telemetry?.error()
                services.toast = "没存成功，再试一次"
            }
        }
    } finally {
        // Runs in finally so the saving flag is reset on every exit path, exceptions included.
        saving.value = false
    }
}
