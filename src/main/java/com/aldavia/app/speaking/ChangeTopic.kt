/*
 * Forwards a topic change to the coach session and returns its result.
 */
package com.aldavia.app.speaking

internal suspend fun changeTopic(session: CoachSession) = session.changeTopic()
