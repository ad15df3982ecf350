/*
 * Deletes the pending user's local data, then tells the session that the local deletion is
 * finished.
 */
package com.aldavia.app.auth

import androidx.compose.runtime.MutableState
import com.aldavia.app.AldaViaApp
import com.aldavia.network.Session

internal suspend fun cleanupLocalUser(session: Session, cleanupUserId: MutableState<Long?>, app: AldaViaApp) {
    // A null id throws here, before anything is deleted.
    val userId = cleanupUserId.value!!
    deleteLocal(cleanupUserId, app, userId)
    session.finishLocalDeletion()
}
