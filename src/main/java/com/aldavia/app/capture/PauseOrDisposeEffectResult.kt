/*
 * Supplies the result a lifecycle resume/pause effect must return, keeping that effect's scope;
 * its callback runs when the owner pauses or the effect is disposed.
 */
package com.aldavia.app.capture

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

internal class PauseOrDisposeEffectResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    // Nothing needs to happen on pause or dispose.
    override fun runPauseOrOnDisposeEffect() {
        val owner: LifecycleOwner = scope
    }
}
