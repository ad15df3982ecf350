package com.aldavia.app.capture

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal object PointerInputLoop : PointerInputEventHandler {
    // Keeps awaiting pointer events forever without acting on them.
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop never exits on its own; only cancelling this coroutine ends it.
            while (true) awaitPointerEvent()
        }
    }
}
