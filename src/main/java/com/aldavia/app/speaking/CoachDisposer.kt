/*
 * Cleans up when the coaching screen leaves composition. It first cancels the running job and
 * stops playback, then closes the session, which releases its assessor. Only after that does it
 * hand the recording to a coroutine launched on the app-wide scope.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.aldavia.app.AppServices
import com.aldavia.media.AudioRecorder
import com.aldavia.media.Recording

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// 离开页面时取消进行中的任务、停止播放并关闭会话，录音在应用级作用域中收尾。
class CoachDisposer(
    private val playback: SpeakingPlayback,
    private val session: CoachSession,
    private val services: AppServices,
    private val work: MutableState<Job?>,
    private val clip: MutableState<Recording?>,
    private val recorder: AudioRecorder
) : DisposableEffectResult {
    override fun dispose() {
        val job = work.value
        job?.cancel()
        playback.stop()
        session.close()
        // The clip is read before launching, so the coroutine gets the recording that was present
        // at disposal.
        val recording = clip.value
        services.scope.launch { stopAndDiscardRecording(recorder, services, recording) }
    }
}
