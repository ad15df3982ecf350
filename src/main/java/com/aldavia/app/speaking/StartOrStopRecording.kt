/*
 * Toggles tap-to-talk recording: a running recording is stopped, otherwise availability, the
 * recording permission and audio focus are checked in that order, and start gets quota only when
 * all three pass.
 */
package com.aldavia.app.speaking

import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.aldavia.media.AudioRecorder
import com.aldavia.media.TapToTalk

/** Stops a running recording, or asks for permission and audio focus before starting one. */
internal suspend fun startOrStopRecording(
    talk: TapToTalk,
    recorder: AudioRecorder,
    manager: AudioManager,
    focus: AudioFocusRequest,
    quota: Int,
    state: State<TapToTalk.State>,
    requesting: MutableState<Boolean>,
    latestStop: State<suspend () -> Unit>,
    latestPermission: State<suspend () -> Boolean>,
    permissionDenied: MutableState<Boolean>,
    latestMessage: State<(String) -> Unit>,
) {
    if (state.value.recording) {
        talk.stop()
        return
    }
    if (!talk.available()) return
    if (!recorder.hasPermission()) {
        // This path returns right after askPermission and never reaches the focus request or
        // start.
        askPermission(requesting, latestStop, latestPermission, permissionDenied)
        return
    }
    val granted = manager.requestAudioFocus(focus)
    // Only an immediate grant proceeds; failed or delayed results show the message and return.
    if (granted != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        latestMessage.value("录音暂时不可用，请重试")
        return
    }
    talk.start(quota)
}
