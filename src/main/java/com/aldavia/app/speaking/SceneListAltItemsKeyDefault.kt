/*
 * Default key function that returns null for every item it receives.
 */
package com.aldavia.app.speaking

object SceneListAltItemsKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
