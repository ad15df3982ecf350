/*
 * A sticker in a group, with its id taken from the sticker's lowercased English text.
 */
package com.aldavia.domain

/** 分组里的一个词。 */
data class GroupWord(val sticker: Sticker, val key: String, val isNew: Boolean) {
    val id: String get() = sticker.en.lowercase()
}
