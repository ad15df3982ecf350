package com.aldavia.domain

/**
 * Everything the word-detail screen needs for one word: identity, where it was seen, mastery
 * status, phrase collocations, a generated personal insight, and the mastery-rule note.
 */
data class WordDetail(
    val info: WordInfo,
    val sightings: List<WordInfo.Sighting>,
    val collocations: List<WordCollocation>,
    val insight: String,
    val masteryNote: String,
) {
    companion object {
        const val COLLOCATION_LIMIT = 4

        /** Personal progress line, built from the word's scene and photo counts. */
        internal fun insight(info: WordInfo): String = when {
            // Checked first: a word seen in two or more scenes always gets the cross-scene line,
            // whatever its photo count.
            info.sceneCount >= 2 ->
                "💡 同一个 ${info.title}，你在 ${info.sceneCount} 个场景里见过 ${info.photoCount} 次。" +
                    "换个场景还能认出来，比背 10 遍更牢。"
            info.photoCount == 1 -> {
                // Uses the latest sighting's scene, or OTHER when there are none.
                val sceneName = (info.sightings.lastOrNull()?.scene ?: PhotoScene.OTHER).zh
                "💡 目前只在「${sceneName}」里见过一次。下次在别的地方认出它，就离掌握更近一步。"
            }
            else -> {
                val sceneName = (info.sightings.lastOrNull()?.scene ?: PhotoScene.OTHER).zh
                "💡 你在「${sceneName}」里见过它 ${info.photoCount} 次。下次在别的场景认出它，就离掌握更近一步。"
            }
        }

        /** Progress toward mastery. */
        internal fun masteryNote(info: WordInfo): String = when {
            // Auto-mastery outranks a manual mark, so the scene count shows when both hold.
            info.isAutoMastered ->
                "✓ 在 ${info.sceneCount} 个场景里认出，已掌握"
            info.markedKnown ->
                "✓ 你标了认识这个词"
            else -> {
                // Any status other than NEW reads as under review.
                val status = if (info.status == WordStatus.NEW) "新词" else "复习中"
                "$status · 在 2 个不同场景认出，就算掌握"
            }
        }
    }
}
