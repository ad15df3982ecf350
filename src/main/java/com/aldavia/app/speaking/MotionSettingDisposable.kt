package com.aldavia.app.speaking

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the motion setting observer when the effect leaves the composition. */
internal class MotionSettingDisposable(
    private val context: Context,
    private val observer: MotionSettingObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this, the resolver keeps calling onChange and writing the state after the effect
        // ends.
        context.contentResolver.unregisterContentObserver(observer)
    }
}
