package com.aldavia.app.speaking

import com.aldavia.media.TapToTalk

/** Cancels the current tap-to-talk work from the focus callback. */
internal suspend fun cancelTalkOnFocus(talk: TapToTalk) {
    // This runs in the caller's context and is not wrapped in NonCancellable, unlike the dispose
    // path.
    talk.cancel()
}
