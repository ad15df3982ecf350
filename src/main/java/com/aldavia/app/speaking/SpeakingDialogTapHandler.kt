/*
 * A pointer-input handler that detects taps with an empty onTap callback, so taps are recognized
 * but trigger no action.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private object SpeakingDialogTapHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = {})
    }
}
