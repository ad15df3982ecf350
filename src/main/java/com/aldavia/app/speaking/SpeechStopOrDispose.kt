package com.aldavia.app.speaking

import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult

import com.aldavia.app.AppServices

// Stops playback and speech when the lifecycle stops or the effect is disposed.
@Suppress("unused")
internal class SpeechStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val playback: SpeakingPlayback,
    private val services: AppServices,
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Runs on lifecycle stop as well as on disposal, so audio also stops when the screen is
     * backgrounded.
     */
    override fun runStopOrDisposeEffect() {
        // Playback and speech are separate sources, so both must be stopped.
        playback.stop()
        services.stopSpeech()
    }
}
