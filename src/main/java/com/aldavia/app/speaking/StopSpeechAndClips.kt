/*
 * Stops speech, then stops clips only when services.clips is not null.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices

internal class StopSpeechAndClips(
    private val services: AppServices
) {
    suspend operator fun invoke() {
        services.stopSpeech()
        services.clips?.stop()
    }
}
