/*
 * Hands the level string unchanged to the session's selectLevel call.
 */
package com.aldavia.app.speaking

internal suspend fun chooseLevel(session: CoachSession, level: String) = session.selectLevel(level)
