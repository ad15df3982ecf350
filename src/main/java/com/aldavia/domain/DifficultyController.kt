/*
 * Computes the next difficulty level from an optional -1..1 signal: the first three signals move
 * it directly, and later ones move it only after a cooldown and by recent pattern; slow flags text
 * with either phrase, or with Han characters but no ASCII letters.
 */
package com.aldavia.domain

object DifficultyController {
    fun next(state: DifficultyState, signal: Int?): DifficultyState {
        if (signal == null) return state
        require(signal in -1..1)
        // During calibration the level follows every signal directly; history is reset.
        if (state.calibrationRounds < 3) {
            return DifficultyState(
                level = (state.level + signal).coerceIn(1, 6),
                calibrationRounds = state.calibrationRounds + 1
            )
        }
        val signals = (state.signals + signal).takeLast(5)
        // Capped at 5, so 5 means the cooldown has passed.
        var roundsSinceChange = (state.roundsSinceChange + 1).coerceAtMost(5)
        val adjustment = when {
            roundsSinceChange < 5 -> 0
            // Checked before the raise, so two trailing -1 signals lower the level even when four
            // of five are +1.
            signals.takeLast(2) == listOf(-1, -1) -> -1
            signals.size == 5 && signals.count { it == 1 } >= 4 -> 1
            else -> 0
        }
        val level = (state.level + adjustment).coerceIn(1, 6)
        // Only a real change restarts the cooldown; e.g. level 1 with two trailing -1 signals
        // stays 1 and keeps the counter at 5.
        if (level != state.level) roundsSinceChange = 0
        return state.copy(level = level, signals = signals, roundsSinceChange = roundsSinceChange)
    }

    fun slow(text: String) = text.contains("听不懂") || text.contains("什么意思") ||
        (text.any { it.isHan() } && text.none { it.code in 'a'.code..'z'.code || it.code in 'A'.code..'Z'.code })

    private fun Char.isHan() = Character.UnicodeScript.of(code) == Character.UnicodeScript.HAN
}
