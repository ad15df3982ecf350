package com.aldavia.app.speaking

import com.aldavia.media.TapToTalk
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/** Runs the cancel to completion even if the calling coroutine is cancelled. */
internal suspend fun cancelTalkNonCancellable(talk: TapToTalk) {
    // Without NonCancellable, a cancelled caller would abort this cancel at its first suspension
    // point.
    withContext(NonCancellable) { cancelTalk(talk) }
}
