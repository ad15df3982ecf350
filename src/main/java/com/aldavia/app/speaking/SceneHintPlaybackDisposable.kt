package com.aldavia.app.speaking

import androidx.compose.runtime.DisposableEffectResult

import com.aldavia.app.AppServices

// Stops playback and speech when the hint's effect is disposed.
@Suppress("unused")
internal class SceneHintPlaybackDisposable(
    private val conversation: SceneConversation,
    private val services: AppServices,
) : DisposableEffectResult {
    /**
     * Unlike stopSceneSpeech, this stops only conversation playback and speech and leaves clips
     * alone.
     */
    override fun dispose() {
        conversation.playback.stop()
        services.stopSpeech()
    }
}
