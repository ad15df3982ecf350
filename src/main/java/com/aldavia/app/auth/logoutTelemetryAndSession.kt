/*
 * Logs out telemetry and then the session on the IO dispatcher, suspending the caller until both
 * finish.
 */
package com.aldavia.app.auth

import com.aldavia.app.AldaViaApp
import com.aldavia.network.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun logoutTelemetryAndSession(app: AldaViaApp, session: Session) {
    withContext(Dispatchers.IO) {
        // Telemetry goes first; if it throws, the session logout never runs.
        app.telemetry.logout()
        session.logout()
    }
}
