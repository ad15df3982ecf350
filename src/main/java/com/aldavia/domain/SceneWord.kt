package com.aldavia.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 场景词条：分组、英文、中文、美式/英式音标及例句。
 */
@Serializable
data class SceneWord(
    val group: String,
    val en: String,
    val zh: String,
    @SerialName("ipa_us") val ipaUs: String,
    @SerialName("ipa_uk") val ipaUk: String,
    /** 例句（英文）。 */
    @SerialName("example_en") val exampleEn: String,
    /** 例句（简体中文）。 */
    @SerialName("example_zh") val exampleZh: String,
)
