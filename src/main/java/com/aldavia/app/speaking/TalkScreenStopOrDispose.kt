/*
 * Runs when the screen stops or its effect is disposed: it interrupts the conversation unless the
 * activity is being recreated, then stops speech through the shared services either way.
 */
package com.aldavia.app.speaking

import android.app.Activity
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.aldavia.app.AppServices

class TalkScreenStopOrDispose(
    private val scope: LifecycleStartStopEffectScope,
    private val activity: Activity?,
    private val conversation: TalkConversation,
    private val services: AppServices
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect() {
    // Interrupt the conversation unless the activity is only being recreated
    if (activity?.isChangingConfigurations != true) conversation.interrupt()
    services.stopSpeech()
}
}
