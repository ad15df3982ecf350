/*
 * Collects every photo sighting of one normalized word and derives its status, title and Chinese
 * gloss from that list on each read; nothing is cached.
 */
package com.aldavia.domain

import java.time.Instant
import java.util.UUID

/** 自动掌握所需的不同场景数。 */
const val AUTO_MASTERY_MIN_SCENES = 2

/** 一个知识点词条：同一词跨拍照累积的全部证据。 */
data class WordInfo(
    /** 词条 id == 归一键。 */
    val key: String,
    val text: String,
    val zh: String?,
    val sightings: List<Sighting>,
    /** 用户手动标记掌握（"这词我会了"）。自动掌握不写这里，运行时按场景数算。 */
    val markedKnown: Boolean,
) {
    val id: String get() = key
    val photoCount: Int get() = sightings.size

    /** 拍到的不同场景数（同一场景多次拍不重复计）。 */
    val sceneCount: Int get() = sightings.mapNotNull { it.scene }.toSet().size

    /** 自动掌握：拍到的不同场景 ≥ 2。 */
    val isAutoMastered: Boolean get() =
        sceneCount >= AUTO_MASTERY_MIN_SCENES

    /**
     * Marking or two distinct scenes wins first; otherwise two photos give REVIEW, even of one
     * scene or none, and one photo stays NEW.
     */
    val status: WordStatus get() = when {
        markedKnown || isAutoMastered -> WordStatus.MASTERED
        photoCount >= 2 -> WordStatus.REVIEW
        else -> WordStatus.NEW
    }

    /**
     * Throws when sightings is empty.
     */
    val firstSeen: UUID get() = sightings[0].entryId

    data class Sighting(
        val entryId: UUID,
        val sticker: Sticker,
        val scene: PhotoScene?,
        val date: Instant,
    )

    /** 标题：有 zh 时取 text；否则各次出现的英文小写后若只有一种则取它，不一致时取 text。 */
    val title: String get() {
        if (zh != null) return text
        val forms = sightings.map { it.sticker.en.lowercase() }.toSet()
        /**
         * Stickers "Book" and "book" collapse to "book"; "Book" and "books" are two forms, so text
         * is used.
         */
        return forms.singleOrNull() ?: text
    }

    /** 中文释义：无 zh 时取各次出现贴纸的中文（由新到旧、去空去重，最多 3 个）。 */
    val zhText: String get() = zh ?: sightings.asReversed()
        .map { it.sticker.zh }.filter { it.isNotEmpty() }.distinct().take(3).joinToString(" / ")
}
