/*
 * Serializable result in which only clear is required; the other fields fall back to null or empty
 * lists when absent.
 */
package com.aldavia.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RephraseResult(
    val clear: Boolean,
    @SerialName("meaning_zh") val meaningZh: String? = null,
    val levels: List<RephraseLevel> = emptyList(),
    val options: List<RephraseOption> = emptyList()
)
