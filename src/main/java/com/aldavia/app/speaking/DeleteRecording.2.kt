package com.aldavia.app.speaking

import com.aldavia.media.Recording

/** 녹음 파일을 삭제한다. */
fun deleteRecording(recording: Recording) {
    // Removes just the recording's file; the Recording object is left unchanged.
    recording.file.delete()
}
