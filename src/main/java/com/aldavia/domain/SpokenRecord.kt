/*
 * Serializable record holding first text, meaning, a RewriteTier, an optional upgrade tier,
 * optional second text and a start Instant.
 */
package com.aldavia.domain

import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class SpokenRecord(
    val first: String,
    val meaning: String,
    val tier: RewriteTier,
    val upgrade: RewriteTier? = null,
    val second: String? = null,
    @Serializable(IsoInstantSerializer::class) val startedAt: Instant,
) {
    /** English and Chinese text of [tier]. */
    val said: kotlin.Pair<String, String> get() = tier.en to tier.zh
}
