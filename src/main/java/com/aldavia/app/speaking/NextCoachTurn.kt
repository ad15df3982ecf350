/*
 * Starts the next round by delegating entirely to CoachSession.next.
 */
package com.aldavia.app.speaking

// 进入下一轮练习。
suspend fun nextCoachTurn(session: CoachSession) {
    session.next()
}
