/*
 * Serializable warm-up holding a cue, stored under the key cue_en, plus casual and formal phrases.
 */
package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable data class SceneWarmup(
    @SerialName("cue_en") val cueEn: String,
    val casual: ScenePhrase,
    val formal: ScenePhrase,
)
