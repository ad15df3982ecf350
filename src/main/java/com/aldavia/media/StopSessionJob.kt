package com.aldavia.media

import kotlinx.coroutines.cancelAndJoin

/**
 * Cancels only the handle for the session retained when cancellation was requested.
 */
internal suspend fun stopSession(current: SystemAudioRecorder.Session) {
    // Returns only after the job has finished cancelling.
    current.result.cancelAndJoin()
}
