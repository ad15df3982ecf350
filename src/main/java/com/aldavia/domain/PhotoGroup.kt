/*
 * Groups diary entries into one displayed row; its id and scene come from the first entry, so
 * entries must not be empty.
 */
package com.aldavia.domain

import java.util.UUID

/**
 * 一组照片条目（可能由多条合并而成）—— 一行展示。
 */
data class PhotoGroup(
    val entries: List<DiaryEntry>,
) {
    /** 稳定 key + 选中/展开的唯一标识：取首条的 id。 */
    val id: UUID get() = entries[0].id
    val scene: PhotoScene get() = entries[0].scene ?: PhotoScene.OTHER
    val isMerged: Boolean get() = entries.size > 1
}
