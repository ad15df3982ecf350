package com.aldavia.app.speaking

import androidx.compose.runtime.DisposableEffectResult

import com.aldavia.app.AppServices

// Marks the scene review as no longer visible when the effect is disposed.
@Suppress("unused")
internal class SceneReviewDisposable(private val services: AppServices) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change, clearing the visibility flag.
     */
    override fun dispose() { services.sceneReviewVisible = false }
}
