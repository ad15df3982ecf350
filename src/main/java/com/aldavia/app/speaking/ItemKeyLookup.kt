/*
 * Maps a list index to its item's key using the given function.
 */
package com.aldavia.app.speaking

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key.invoke(items[index])
}
