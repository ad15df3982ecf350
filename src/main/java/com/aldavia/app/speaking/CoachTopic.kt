/*
 * A photo topic's context is the English labels of up to three stickers, or null if they are
 * blank; a fixed topic uses its question, and an example topic gives no context.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.DiaryEntry

// 口语练习的话题：一张照片或固定话题的序号。
data class CoachTopic(val photo: DiaryEntry? = null, val example: Boolean = false, val index: Int = 0) {
    val text: String
        get() = photo?.let { "这张照片想说点什么？" } ?: coachTopics[index]

    val context: String?
        get() {
            val photo = photo
            if (photo != null) {
                return photo.stickers.take(3).joinToString(" · ") { it.en }.takeIf { it.isNotBlank() }
            }
            return if (example) null else text
        }
}
