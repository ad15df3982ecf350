/*
 * Turns a list index into the key of the item stored there.
 */
package com.aldavia.app.speaking

class ItemKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
