/*
 * Plays a recording by delegating to services.play, returning that call's result.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.media.Recording

internal suspend fun playRecording(services: AppServices, recording: Recording) =
    services.play(recording)
