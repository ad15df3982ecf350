/*
 * Maps a row index to a null content type, so rows share one type.
 */
package com.aldavia.app.album

import com.aldavia.domain.DiaryEntry

private class RowContentTypeTwo(
    private val items: List<List<DiaryEntry>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
