package com.aldavia.app.speaking

import com.aldavia.media.Recording

/** 녹음 파일을 삭제한다. */
fun deleteRecording(recording: Recording) {
    // Only the backing file is deleted; the Recording object itself is left unchanged.
    recording.file.delete()
}
