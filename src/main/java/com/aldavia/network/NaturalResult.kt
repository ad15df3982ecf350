package com.aldavia.network

import kotlinx.serialization.Serializable

/**
 * Serializable result line: `changed` defaults to true; `bad` and `better` are optional and
 * default to null.
 */
@Serializable
data class NaturalResult(
    val changed: Boolean = true,
    val bad: String? = null,
    val better: String? = null,
)
