package com.aldavia.app.speaking

import androidx.compose.runtime.DisposableEffectResult
import com.aldavia.media.PronunciationAssessor

/** Releases the speech assessor when the effect is disposed. */
class ReleaseAssessorOnDispose(private val assessor: PronunciationAssessor) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        assessor.release()
    }
}
