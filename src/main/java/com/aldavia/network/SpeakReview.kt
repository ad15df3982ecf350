package com.aldavia.network

import kotlinx.serialization.Serializable

/** Review of a practice talk: an optional [best] line and the [others]. */
@Serializable
data class SpeakReview(
    val best: ReviewLine? = null,
    val others: List<ReviewLine> = emptyList()
)
