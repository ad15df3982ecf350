/*
 * Maps a list index to its item's content type; an out-of-range index throws.
 */
package com.aldavia.app.speaking

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
