package com.aldavia.app.speaking

import com.aldavia.media.TapToTalk

/** Cancels the current tap-to-talk work from the lifecycle observer. */
internal suspend fun cancelTalkOnObserve(talk: TapToTalk) {
    // This runs in the caller's context, so it has no NonCancellable shield, unlike the dispose
    // path.
    talk.cancel()
}
