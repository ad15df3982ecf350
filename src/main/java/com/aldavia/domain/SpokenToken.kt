/*
 * Serializable token that pairs a text string with its Kind.
 */
package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpokenToken(val text: String, val kind: Kind) {
    @Serializable
    enum class Kind {
        /**
         * SerialName makes each constant encode as en, zh or filler instead of its Kotlin name.
         */
        @SerialName("en") EN,
        @SerialName("zh") ZH,
        @SerialName("filler") FILLER,
    }
}
