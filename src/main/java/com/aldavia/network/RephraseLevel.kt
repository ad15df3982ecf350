/*
 * Serializable record of a level string together with its en and zh strings.
 */
package com.aldavia.network

import kotlinx.serialization.Serializable

@Serializable
data class RephraseLevel(
    val level: String,
    val en: String,
    val zh: String,
)
