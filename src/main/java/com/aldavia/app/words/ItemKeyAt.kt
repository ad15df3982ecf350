/*
 * Maps a list index to the key computed for the item there.
 */
package com.aldavia.app.words

private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
