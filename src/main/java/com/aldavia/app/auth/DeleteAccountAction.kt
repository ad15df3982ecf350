/*
 * Deletes the signed-in user's account on the IO dispatcher and updates the UI state from the
 * result. On success the deleting flag is cleared. On an ApiError the flag is cleared only in
 * certain cases, and the error is always rethrown.
 */
package com.aldavia.app.auth

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.aldavia.app.AldaViaApp
import com.aldavia.network.ApiError
import com.aldavia.network.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DeleteAccountAction(
    private val runtime: AuthRuntime,
    private val app: AldaViaApp,
    private val onWaiting: (AccountDeletion.Target) -> Unit,
    private val state: State<Session.State>,
    private val session: Session,
    private val cleanupUserId: MutableState<Long?>,
    private val deleting: MutableState<Boolean>,
) {
    suspend fun run() {
        // Throws before any request if no user is signed in.
        val target = AccountDeletion.Target(runtime.environment, requireNotNull(state.value.userId))
        try {
            withContext(Dispatchers.IO) { requestAccountDeletion(app, session, target, cleanupUserId) }
            deleting.value = false
        } catch (e: ApiError) {
            // If no cleanup user id is recorded and a deletion intent exists for this environment,
            // the screen switches to waiting on this target.
            if (cleanupUserId.value == null && app.accountDeletion.intent(runtime.environment) != null) {
                deleting.value = false
                onWaiting(target)
            }
            // Consent and upgrade errors also clear the flag. Any other ApiError leaves it set
            // unless the branch above ran.
            if (
                e is ApiError.Server &&
                e.code in setOf(ApiError.Code.CONSENT_REQUIRED, ApiError.Code.UPGRADE_REQUIRED)
            ) {
                deleting.value = false
            }
            throw e
        }
    }
}
