/*
 * Halts speech when a lifecycle start-stop effect ends, whether the lifecycle stops or the effect
 * leaves composition.
 */
package com.aldavia.app.progress

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import com.aldavia.app.AppServices

class StopSpeechOnDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val services: AppServices
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        services.stopSpeech()
    }
}
