/*
 * Serializable pair of zh and why strings; decoding fails if either field is missing.
 */
package com.aldavia.network

import kotlinx.serialization.Serializable

@Serializable
data class RephraseOption(
    val zh: String,
    val why: String
)
