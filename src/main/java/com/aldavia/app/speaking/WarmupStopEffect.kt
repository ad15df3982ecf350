/*
 * A lifecycle stop-or-dispose result that clears the recording flag and stops speech
 * synchronously, then stops the recorder asynchronously.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.aldavia.app.AppServices
import com.aldavia.media.AudioRecorder
import kotlinx.coroutines.launch

internal class WarmupStopEffect(
    private val effectScope: LifecycleStartStopEffectScope,
    private val services: AppServices,
    private val recording: MutableState<Boolean>,
    private val recorder: AudioRecorder
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        recording.value = false
        services.stopSpeech()
        // The stop builds a WarmupStop inside a coroutine on the services scope and invokes it as
        // a function there.
        services.scope.launch { WarmupStop(recorder, services)() }
    }
}
