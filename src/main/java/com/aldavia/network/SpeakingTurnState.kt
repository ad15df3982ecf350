/*
 * Snapshot of one speaking turn, holding text, optional results and boolean flags; every field has
 * a default, so SpeakingTurnState() is an empty turn.
 */
package com.aldavia.network

import com.aldavia.domain.SentenceScore

data class SpeakingTurnState(
    val user: String = "",
    val ai: String = "",
    val natural: NaturalResult? = null,
    val score: SentenceScore? = null,
    val scoring: Boolean = false,
    val busy: Boolean = false,
    val completed: Boolean = false,
    val error: String? = null,
    val typed: Boolean = false,
)
