/*
 * Cancels the recorder, stops clips if present, then deletes the recording's file.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.media.AudioRecorder
import com.aldavia.media.Recording
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun stopWarmupRecording(
    recorder: AudioRecorder,
    services: AppServices,
    recording: Recording?,
) {
    recorder.cancel()
    services.clips?.stop()
    // Deletion is blocking file I/O, so it runs on the IO dispatcher; a null recording or file
    // skips it.
    withContext(Dispatchers.IO) {
        recording?.file?.delete()
    }
}
