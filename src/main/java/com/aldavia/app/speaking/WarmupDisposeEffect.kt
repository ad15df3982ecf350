/*
 * A Compose disposal result that releases the assessor and then stops warm-up recording in a
 * coroutine on the services scope.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.aldavia.app.AppServices
import com.aldavia.media.AudioRecorder
import com.aldavia.media.PronunciationAssessor
import com.aldavia.media.Recording
import kotlinx.coroutines.launch

internal class WarmupDisposeEffect(
    private val assessor: PronunciationAssessor,
    private val services: AppServices,
    private val clip: MutableState<Recording?>,
    private val recorder: AudioRecorder
) : DisposableEffectResult {
    override fun dispose() {
        assessor.release()
        // The clip is read before launching, so the coroutine stops the recording present at
        // disposal even if the state changes later.
        val recording = clip.value
        services.scope.launch { stopWarmupRecording(recorder, services, recording) }
    }
}
