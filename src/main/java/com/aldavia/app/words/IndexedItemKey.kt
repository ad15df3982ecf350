/*
 * Passes each row index and that row's sightings to key; an out-of-range index throws.
 */
package com.aldavia.app.words

import com.aldavia.domain.WordInfo

internal class IndexedItemKey(
    private val key: (Int, List<WordInfo.Sighting>) -> Any,
    private val items: List<List<WordInfo.Sighting>>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
