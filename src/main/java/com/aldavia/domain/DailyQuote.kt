/*
 * Serializable record of five strings, none of them optional.
 */
package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DailyQuote(
    val en: String,
    val zh: String,
    val source: String,
    @SerialName("pub_date") val pubDate: String,
    val title: String
)
