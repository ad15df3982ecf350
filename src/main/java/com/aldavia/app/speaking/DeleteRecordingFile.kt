/*
 * Deletes a recording's file, either through a null-tolerant function on the IO dispatcher or
 * through a per-recording callable.
 */
package com.aldavia.app.speaking

import com.aldavia.media.Recording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteRecordingFile(old: Recording?): Unit = withContext(Dispatchers.IO) {
    // A null recording deletes nothing.
    old?.file?.delete()
}

internal class DeleteRecordingFile(private val recording: Recording) {
    suspend operator fun invoke(): Boolean = recording.file.delete()
}
