/*
 * Removes the talk session with this id from the shared services and closes it when the screen's
 * effect is disposed.
 */
package com.aldavia.app.speaking

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult
import com.aldavia.app.AppServices

class TalkScreenOnDispose(
    private val activity: Activity?,
    private val services: AppServices,
    private val id: Long
) : DisposableEffectResult {
    override fun dispose() {
    // Keep the session alive across configuration changes
    if (activity?.isChangingConfigurations == true) return
    // A null activity counts as not recreating; remove returning null for an unknown id skips
    // close.
    services.talkSessions.remove(id)?.close()
}
}
