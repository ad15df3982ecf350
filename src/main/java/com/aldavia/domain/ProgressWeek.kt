/*
 * Serialized week record; defaults let entries lacking fields decode as empty, null or zero.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class ProgressWeek(
    val phones: Map<String, PhoneProgress> = emptyMap(),
    val best: BestSentence? = null,
    val seen: Int = 0,
    val mastered: Int = 0,
)
