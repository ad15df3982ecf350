/*
 * Cancels the recorder, stops clip playback and then deletes the previous recording file on the IO
 * dispatcher.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.media.AudioRecorder
import com.aldavia.media.Recording

/** 取消录音、停止播放，并删除旧录音文件。 */
internal suspend fun stopAndDiscardRecording(
    recorder: AudioRecorder,
    services: AppServices,
    old: Recording?,
) {
    recorder.cancel()
    // When clips is null, this step is skipped.
    services.clips?.stop()
    deleteRecordingFile(old)
}
