package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * IPA pronunciation + core Chinese meaning for one English word.
 */
@Serializable
data class WordGloss(
    val word: String,
    val pos: String,
    val zh: String,
    @SerialName("ipa_us") val ipaUs: String = "",
    @SerialName("ipa_uk") val ipaUk: String = "",
) {
    /** IPA for the given accent; UK uses [ipaUk], anything else [ipaUs]. */
    fun ipa(accent: Accent): String = if (accent == Accent.UK) ipaUk else ipaUs
}
