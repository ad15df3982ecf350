/*
 * Serializable payload of sticker strings plus an utterance, passed to AldaViaApi rewrite and
 * guess.
 */
package com.aldavia.network

import kotlinx.serialization.Serializable

@Serializable
data class SentenceRequest(
    val stickers: List<String>,
    val utterance: String,
)
