package com.aldavia.app.speaking

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.aldavia.designsystem.TpText
import com.aldavia.domain.SceneDialog
import com.aldavia.domain.SpeakingScene

// Scene list: the dialog groups, the completed-dialog section and the toggle that shows it.
// Members used here but declared elsewhere in the file:
//   private fun sceneListLambda9(state: MutableState<String>, s: String)
private fun sceneListLambda5(state: MutableState<Boolean>): Boolean = state.value

private fun sceneListLambda6(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sceneListLambda8(state: MutableState<String>): String = state.value

private fun sceneListLambda11(state: MutableState<Boolean>): Boolean = state.value

private fun sceneListLambda12(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Text change callback: stores the new text in the list's text state.
private fun sceneListTextChanged(value: String, state: MutableState<String>) {
    sceneListLambda9(state, value)
}

private fun sceneListLambda13(
    scene: SpeakingScene,
    dialogs: List<SceneDialog>,
    completedDialogs: List<SceneDialog>,
    model: SpeakingModel,
    navigate: (SceneDialog) -> Unit,
    doneExpanded: MutableState<Boolean>,
): LazyListScope.() -> Unit = {
            if (scene.dialogs.isEmpty()) {
                // This checks the scene's own dialogs, not the filtered list, so the placeholder
                // appears only when the scene has no dialogs at all.
                item {
                    BasicText("场景学习中", style = TpText.cardTitle)
                }
            }
            val formalDialogs =
                dialogs.filter {
                    // "!= true" keeps dialogs that have no progress entry as well as those not yet
                    // completed, so only dialogs marked completed leave the main list.
                    model.data.dialogs[it.id]?.completed != true
                }
            formalDialogs.groupBy {
                // groupBy keeps groups in the order their first dialog appears, so the headers
                // follow the order of the input list.
                it.group
            }.forEach { (group, groupDialogs) ->
                item { BasicText(group, style = TpText.cardTitle) }
                items(
                    items = groupDialogs,
                    key = { it.id },
                ) { dialog ->
                        DialogCard(
                            dialog = dialog,
                            progress = model.data.dialogs[dialog.id],
                            onOpen = { navigate(dialog) },
                        )
                }
            }
            if (completedDialogs.isNotEmpty()) {
                item {
                    ActionText(
                        "已完成 ${completedDialogs.size} 段 · 点开查看 ${if (doneExpanded.value) "⌃" else "⌄"}",
                        remember { { doneExpanded.value = !doneExpanded.value } },
                    )
                }
                if (doneExpanded.value) {
                    // The "done-" prefix keeps these keys distinct from the main list's plain ids,
                    // because lazy-list keys must be unique across the whole list and the same
                    // dialog could appear in both.
                    items(
                        items = completedDialogs,
                        key = { "done-${it.id}" },
                    ) { dialog ->
                    DialogCard(
                        dialog = dialog,
                        progress = model.data.dialogs[dialog.id],
                        onOpen = { navigate(dialog) },
                    )
                }
                }
            }
        }
