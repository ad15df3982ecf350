/*
 * Module-internal logout that ends telemetry and then the session on the IO dispatcher before
 * returning.
 */
package com.aldavia.app.auth

import com.aldavia.app.AldaViaApp
import com.aldavia.network.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun logoutTelemetryAndSessionFromAuth(app: AldaViaApp, session: Session) {
    withContext(Dispatchers.IO) {
        // An exception here propagates and skips the session logout below.
        app.telemetry.logout()
        session.logout()
    }
}
