/*
 * Derives the last shot time and the share of mastered words for one photo scene.
 */
package com.aldavia.domain

import java.time.Instant

/** Сводка по фотосцене: её снимки и слова. */
data class SceneSummary(
    val scene: PhotoScene,
    val entries: List<DiaryEntry>, // новейший первым
    val words: List<Word>,
) {
    val id get() = scene
    /**
     * Needs at least one entry; the newest is first.
     */
    val lastShot: Instant get() = entries[0].createdAt
    val masteredCount get() = words.count { it.info.status == WordStatus.MASTERED }
    /**
     * 3 mastered of 4 gives 0.75; no words gives 0.0.
     */
    val progress get() = if (words.isEmpty()) 0.0 else masteredCount.toDouble() / words.size

    data class Word(
        val sticker: Sticker,
        val info: WordInfo,
    ) {
        val id get() = info.key
    }
}
