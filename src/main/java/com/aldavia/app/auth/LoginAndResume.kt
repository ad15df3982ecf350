/*
 * Logs in off the main thread, stores the login's Boolean result in welcome, then resumes
 * telemetry.
 */
package com.aldavia.app.auth

import androidx.compose.runtime.MutableState
import com.aldavia.app.AldaViaApp
import com.aldavia.network.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginAndResume(app: AldaViaApp, session: Session, input: LoginInput, welcome: MutableState<Boolean>) {
    // If login throws, welcome keeps its old value and telemetry is not resumed.
    welcome.value = withContext(Dispatchers.IO) { session.login(input.phone, input.code, input.invite, "beta-1") }
    app.telemetry.resumeAfterConsentOrLogin()
}
