/*
 * Logs out of telemetry and then out of the session on the IO dispatcher, suspending until both
 * finish.
 */
package com.aldavia.app.auth

import com.aldavia.app.AldaViaApp
import com.aldavia.network.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun logoutInBackground(app: AldaViaApp, session: Session) {
    withContext(Dispatchers.IO) {
        app.telemetry.logout()
        session.logout()
    }
}
