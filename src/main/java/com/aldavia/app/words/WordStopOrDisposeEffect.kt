/*
 * Lifecycle-effect result that halts speech through the app services.
 */
package com.aldavia.app.words

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.aldavia.app.AppServices

internal class WordStopOrDisposeEffect(
    private val scope: LifecycleStartStopEffectScope,
    private val services: AppServices,
) : LifecycleStopOrDisposeEffectResult {
    override fun runStopOrDisposeEffect(): Unit {
        scope as LifecycleOwner
        // Runs on lifecycle stop and on disposal alike, so speech is halted whether the screen
        // goes to the background or leaves composition.
        services.stopSpeech()
    }
}
