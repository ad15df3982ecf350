package com.aldavia.app.speaking

import com.aldavia.media.Recording

fun deleteRecording(recording: Recording) {
    // Only the backing file is deleted; the Recording object itself is left unchanged.
    recording.file.delete()
}
