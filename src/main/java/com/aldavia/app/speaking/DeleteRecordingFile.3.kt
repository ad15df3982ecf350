package com.aldavia.app.speaking

import com.aldavia.media.Recording

internal class DeleteRecordingFile(private val recording: Recording) {
    /**
     * AssessRecording discards this result, so callers needing it must check it themselves.
     */
    suspend operator fun invoke(): Boolean = recording.file.delete()
}
