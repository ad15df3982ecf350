package com.aldavia.app.speaking

import com.aldavia.media.TapToTalk

/** Cancels the current tap-to-talk work. */
internal suspend fun cancelTalk(talk: TapToTalk) {
    // Callers that need the cancel to finish despite their own cancellation wrap this in
    // NonCancellable.
    talk.cancel()
}
