/*
 * Records consent to the given version and resumes telemetry, then fetches and returns the account
 * info from the session.
 */
package com.aldavia.app.auth

import com.aldavia.app.AldaViaApp
import com.aldavia.network.AccountInfo
import com.aldavia.network.Session

internal suspend fun consentAndLoadAccount(session: Session, app: AldaViaApp, version: String): AccountInfo {
    session.consent(version)
    app.telemetry.resumeAfterConsentOrLogin()
    return session.me()
}
