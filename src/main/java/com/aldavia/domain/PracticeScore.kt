/*
 * Serializable record of one practice result: an overall score plus phone scores, empty by
 * default.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class PracticeScore(
    val day: String,
    val dialogId: String?,
    val mode: String,
    val overall: Int,
    val phones: List<PhoneScore> = emptyList(),
)
