package com.aldavia.media

import kotlinx.coroutines.cancelAndJoin

/** Cancels the session's recording job, if any, and waits for it to finish. */
internal suspend fun discardSession(current: SystemAudioRecorder.Session?) {
    // A null session or null result returns without waiting.
    current?.result?.cancelAndJoin()
}
