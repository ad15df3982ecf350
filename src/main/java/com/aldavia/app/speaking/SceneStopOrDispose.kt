/*
 * On lifecycle stop or disposal, calls stopSpeech on the app services and cancels the recorder's
 * current recording.
 */
package com.aldavia.app.speaking

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.aldavia.app.AppServices
import com.aldavia.media.AudioRecorder
import kotlinx.coroutines.launch

class SceneStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val services: AppServices,
    private val recorder: AudioRecorder,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        services.stopSpeech()
        // runStopOrDisposeEffect cannot suspend, so the suspending cancel is launched on the
        // services' coroutine scope.
        services.scope.launch { CancelRecording(recorder).invoke() }
    }
}
