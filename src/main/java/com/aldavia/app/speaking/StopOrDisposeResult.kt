package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.aldavia.domain.WordScore

// Clears the hint, the lookup and the selection when the screen stops or is disposed.
private class StopOrDisposeResult(
    private val scope: LifecycleStartStopEffectScope,
    private val hintDelegate: MutableState<Boolean>,
    private val lookupDelegate: MutableState<String?>,
    private val selectedDelegate: MutableState<WordScore?>
) : LifecycleStopOrDisposeEffectResult {
    /**
     * Runs on each stop as well as on disposal, so after returning to the screen the hint is
     * hidden and nothing stays looked up or selected.
     */
    override fun runStopOrDisposeEffect() {
        hintDelegate.value = false
        lookupDelegate.value = null
        selectedDelegate.value = null
    }
}
