/*
 * Holds a list of ids plus a date and a count, serializable through kotlinx.
 */
package com.aldavia.persistence

import kotlinx.serialization.Serializable

@Serializable
internal data class TalkIndex(
    val ids: List<String> = emptyList(),
    val date: String = "",
    val count: Int = 0
)
