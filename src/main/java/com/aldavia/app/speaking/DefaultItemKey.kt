/*
 * Content-type function that ignores every item and always returns null.
 */
package com.aldavia.app.speaking

object DefaultItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
