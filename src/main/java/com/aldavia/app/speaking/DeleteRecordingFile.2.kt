/*
 * Deletes a recording's file; whatever the delete call returns is ignored.
 */
package com.aldavia.app.speaking

import com.aldavia.media.Recording

private suspend fun deleteRecordingFile(recording: Recording) {
    recording.file.delete()
}
