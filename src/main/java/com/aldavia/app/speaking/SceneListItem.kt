/*
 * Renders the dialog row at a lazy-list index from the captured list and model.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.aldavia.domain.SceneDialog

class SceneListItem(
    private val items: List<SceneDialog>,
    private val model: SpeakingModel,
    private val onDialog: (String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dialog = items[index]
        // The click lambda forwards the captured dialog's id to onDialog.
        DialogRow(dialog, model, { onDialog(dialog.id) })
    }
}
