package com.aldavia.domain

import kotlinx.serialization.Serializable

/**
 * 场景短语：英文句子、中文释义及需要高亮的词。
 * JSON 形如：{"en":"A salad bowl sits on the desk.","zh":"…","highlight":["salad","desk"]}
 */
@Serializable
data class ScenePhrase(
    val en: String,
    val zh: String,
    val highlight: List<String> = emptyList(),
)
