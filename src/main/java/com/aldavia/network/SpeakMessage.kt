package com.aldavia.network

import kotlinx.serialization.Serializable

/** One turn of a conversation: who spoke and what was said. */
@Serializable
data class SpeakMessage(
    val role: String,
    val text: String
)
