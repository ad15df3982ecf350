/*
 * Serializable payload of sticker strings plus an optional said Pair, null by default.
 */
package com.aldavia.network

import com.aldavia.domain.Pair
import kotlinx.serialization.Serializable

@Serializable
data class PosterRequest(
    val stickers: List<String>,
    val said: Pair? = null,
)
