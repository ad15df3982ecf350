/*
 * Suspending wrapper that passes a cancel request to the given AudioRecorder.
 */
package com.aldavia.app.speaking

import com.aldavia.media.AudioRecorder

internal class CancelRecording(
    private val recorder: AudioRecorder
) {
    suspend operator fun invoke() {
        recorder.cancel()
    }
}
