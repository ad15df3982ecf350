/*
 * Logs out telemetry and the session off the main thread, then clears the consent flag once both
 * calls return.
 */
package com.aldavia.app.auth

import androidx.compose.runtime.MutableState
import com.aldavia.app.AldaViaApp
import com.aldavia.network.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutAndClearConsent(session: Session, app: AldaViaApp, needsConsent: MutableState<Boolean>) {
    withContext(Dispatchers.IO) { logoutTelemetryAndSession(app, session) }
    // Skipped if either logout throws, so the flag stays set after a failed logout.
    needsConsent.value = false
}
