/*
 * Replays a recording through AppServices only after the speaking playback has been told to stop.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.media.Recording

/** 停止当前播放，再回放这段录音。 */
internal suspend fun replayClip(playback: SpeakingPlayback, services: AppServices, recording: Recording) {
    playback.stop()
    services.play(recording)
}
