/*
 * Adapts a two-argument key function to index-only lookup by fetching the row at that index first.
 */
package com.aldavia.app.album

import com.aldavia.domain.DiaryEntry

private class RowKeyTwo(
    private val key: (index: Int, item: List<DiaryEntry>) -> Any,
    private val items: List<List<DiaryEntry>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
