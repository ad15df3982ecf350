/*
 * Holds one serializable chat message: its role, text and time, plus an optional score,
 * translation and flags.
 */
package com.aldavia.persistence

import com.aldavia.domain.SentenceScore
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The id defaults to a fresh random UUID string at construction, and copy() keeps the existing id
 * unless one is passed.
 */
@Serializable
data class TalkMessage(
    val id: String = UUID.randomUUID().toString(),
    val role: String,
    val text: String,
    val timestamp: Long,
    val typed: Boolean = false,
    val score: SentenceScore? = null,
    val naturalBad: String? = null,
    val naturalBetter: String? = null,
    val naturalChecked: Boolean = false,
    val translation: String? = null,
    val recalled: Boolean = false,
)
