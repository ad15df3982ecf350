/*
 * Stops speech through the app services when the lifecycle owner stops or the start/stop effect is
 * disposed; it is that effect's required result.
 */
package com.aldavia.app.capture

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.aldavia.app.AppServices

internal class StopSpeechEffectResult(
    private val scope: LifecycleStartStopEffectScope,
    private val services: AppServices,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
        val owner: LifecycleOwner = scope
        services.stopSpeech()
    }
}
