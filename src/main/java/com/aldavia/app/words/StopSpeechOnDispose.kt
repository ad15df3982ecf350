/*
 * Lifecycle stop-or-dispose result that halts speech and clears the shared playing value, so no
 * card stays marked as playing once the screen stops.
 */
package com.aldavia.app.words

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import com.aldavia.app.AppServices

internal class StopSpeechOnDispose(
    private val services: AppServices,
    private val playing: MutableState<String?>,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        services.stopSpeech()
        playing.value = null
    }
}
