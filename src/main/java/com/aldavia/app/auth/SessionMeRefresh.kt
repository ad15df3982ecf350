/*
 * Refreshes the session's user data by calling session.me().
 */
package com.aldavia.app.auth

import com.aldavia.network.Session

internal class SessionMeRefresh(private val session: Session) {
    suspend fun run() {
        session.me()
    }
}
