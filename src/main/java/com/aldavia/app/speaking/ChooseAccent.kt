/*
 * Passes the British-accent flag straight to the session's selectAccent call.
 */
package com.aldavia.app.speaking

internal suspend fun chooseAccent(session: CoachSession, british: Boolean) = session.selectAccent(british)
