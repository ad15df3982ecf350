/*
 * Calls onLimit only when no stop is underway and the recorder still holds this exact result.
 */
package com.aldavia.media

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred

internal suspend fun watchLimit(
    stopping: AtomicBoolean,
    recorder: SystemAudioRecorder,
    result: Deferred<Result<ByteArray>>,
    onLimit: () -> Unit,
) {
    if (!stopping.get() && recorder.session?.result === result) onLimit()
}
