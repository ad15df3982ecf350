package com.aldavia.network

import kotlinx.serialization.Serializable

/** One flagged line of a review, with a better phrasing and an optional reason. */
@Serializable
data class ReviewLine(
    val index: Int,
    val better: String,
    val why: String? = null,
)
