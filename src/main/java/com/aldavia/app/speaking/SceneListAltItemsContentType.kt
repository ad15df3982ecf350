/*
 * Turns a per-dialog content-type function into an index lookup over the held dialog list.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.SceneDialog

class SceneListAltItemsContentType(
    private val contentType: (SceneDialog) -> Any?,
    private val items: List<SceneDialog>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
