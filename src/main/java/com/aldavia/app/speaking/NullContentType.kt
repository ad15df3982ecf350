/*
 * Content-type function that returns null for every item and ignores its argument.
 */
package com.aldavia.app.speaking

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
