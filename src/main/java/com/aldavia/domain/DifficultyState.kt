/*
 * Serializable difficulty state; construction throws on any out-of-range field, so every instance
 * DifficultyController reads is consistent.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class DifficultyState(
    val level: Int = 2,
    val calibrationRounds: Int = 0,
    val signals: List<Int> = emptyList(),
    val roundsSinceChange: Int = 5
) {
    init {
        require(level in 1..6 && calibrationRounds in 0..3 && signals.size <= 5 &&
                signals.all { it in -1..1 } && roundsSinceChange >= 0)
    }
}
