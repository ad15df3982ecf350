/*
 * Builds the cleanup for a DisposableEffect: on dispose it stops the conversation's playback, then
 * the app's speech output.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.DisposableEffectResult
import com.aldavia.app.AppServices

fun TalkHintDisposable(
    conversation: TalkConversation,
    services: AppServices,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        conversation.playback.stop()
        services.stopSpeech()
    }
}
