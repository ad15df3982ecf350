/*
 * Enum of English accents, each serialized as its language tag.
 */
package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Accent(val tag: String) { @SerialName("en-US") US("en-US"), @SerialName("en-GB") UK("en-GB") }
