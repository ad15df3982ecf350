/*
 * Returns null for every row index, after indexing items() so that an out-of-range index throws.
 */
package com.aldavia.app.words

import com.aldavia.domain.WordInfo

internal fun interface IndexedItemContentType : (Int) -> Any? {
    fun items(): List<List<WordInfo.Sighting>>
    override operator fun invoke(index: Int): Any? = items()[index].let { null }
}
