/*
 * Index-to-key adapter that reads the dialog at the index and returns its key.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.SceneDialog

class SceneListItemsKey(
    private val key: (SceneDialog) -> Any,
    private val items: List<SceneDialog>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
