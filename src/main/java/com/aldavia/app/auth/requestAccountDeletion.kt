/*
 * Submits an account deletion request for the target, passing a suspend lambda that hands the
 * target's userId to deleteLocal on the main thread.
 */
package com.aldavia.app.auth

import androidx.compose.runtime.MutableState
import com.aldavia.app.AldaViaApp
import com.aldavia.network.Session
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun requestAccountDeletion(app: AldaViaApp, session: Session, target: AccountDeletion.Target, cleanupUserId: MutableState<Long?>) {
    app.accountDeletion.request(target, session) {
        // Main.immediate skips redispatch when already on the main thread, where the Compose state
        // cleanupUserId is handled.
        withContext(Dispatchers.Main.immediate) {
            deleteLocal(cleanupUserId, app, target.userId)
        }
    }
}
