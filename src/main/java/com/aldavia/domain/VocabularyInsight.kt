package com.aldavia.domain

/// The week's count of newly met words and the scenes they came from.
data class VocabularyInsight(val count: Int, val scenes: List<String>) {
    /// Null when there are no scenes.
    val sentence: String?
        get() = if (scenes.isEmpty()) null
        else "这周新认识了 $count 个词，大多来自${scenes.joinToString("") { "" + it + "" }}"
}
