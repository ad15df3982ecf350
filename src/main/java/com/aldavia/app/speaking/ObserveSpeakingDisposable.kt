/*
 * Undoes a lifecycle subscription when its Compose effect is disposed, removing the given observer
 * from the owner's lifecycle.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserveSpeakingDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
    }
}
