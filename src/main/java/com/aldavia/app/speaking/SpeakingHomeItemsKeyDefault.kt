/*
 * Key function returning null for any item it is handed.
 */
package com.aldavia.app.speaking

object SpeakingHomeItemsKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
