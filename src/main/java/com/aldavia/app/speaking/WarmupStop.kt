/*
 * Stops warm-up by cancelling the recorder, then stopping clips.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.media.AudioRecorder

internal class WarmupStop(private val recorder: AudioRecorder, private val services: AppServices) {
    suspend operator fun invoke() {
        recorder.cancel()
        // When clips is null, only the recorder is cancelled.
        services.clips?.stop()
    }
}
