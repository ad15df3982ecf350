/*
 * Deletes the file held by a recording, discarding the delete call's result.
 */
package com.aldavia.app.speaking

import com.aldavia.media.Recording

private suspend fun deleteLiveRecording(recording: Recording) {
    recording.file.delete()
}
