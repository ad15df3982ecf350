package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpPill
import com.aldavia.designsystem.TpSegments
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.SceneRules

@Composable
fun SceneList(
    sceneId: String,
    onBack: () -> Unit,
    onDialog: (String) -> Unit,
    onMissing: () -> Unit = onBack
) {
    // Without the speaking service this screen draws nothing, not even the back action.
    val model = LocalAppServices.current.speaking ?: return

    ObserveSpeaking(model)
    val scene = model.catalog?.scenes?.firstOrNull { it.id == sceneId }
    if (scene == null) {
        // Once the catalog has loaded, a scene id that is not in it is reported as missing.
        LaunchedEffect(model.loaded, sceneId) {
            if (model.loaded) onMissing()
        }
        return
    }
    // Plain remember: the tab, level pill and expand flag reset whenever the screen leaves
    // composition.
    val words = remember { mutableStateOf(false) }
    // This default label matches no level branch below, so the list starts unfiltered.
    val level = remember { mutableStateOf("全部") }
    val unlocked = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = TpSpace.page),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SceneTitle(scene.name, onBack)
        // A dialog with no stored record counts as not completed.
        val done = scene.dialogs.count { model.data.dialogs[it.id]?.completed == true }
        val freshCount = scene.dialogs.count { SceneRules.isNew(it, model.today, model.opened) }
        TpCard(color = Tp.brandSoft) {
            SpeakText(model.catalog?.categories?.firstOrNull { it.id == scene.category }?.name.orEmpty() + " \u00B7 " + scene.name, 20)
            SpeakText("${scene.dialogs.size} \u6BB5\u5BF9\u8BDD \u00B7 \u5DF2\u5B8C\u6210 $done \u00B7 $freshCount \u6BB5\u65B0\u4E0A", 14, Tp.soft)
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = TpSpace.compact)
                    .height(TpMeasure.progress)
                    .background(Tp.line, CircleShape)
            ) {
                // done > 0 also means dialogs is non-empty, so the division is safe. For example,
                // 2 of 5 done fills 0.4 of the bar.
                if (done > 0) {
                    Box(
                        Modifier
                            .fillMaxWidth(done.toFloat() / scene.dialogs.size)
                            .fillMaxHeight()
                            .background(Tp.ok, CircleShape)
                    )
                }
            }
        }
        Spacer(Modifier.height(TpSpace.compact))
        // Index 1 is the word tab. Any other index shows the dialog list.
        TpSegments(listOf("\u5BF9\u8BDD", "\u5E38\u7528\u8BCD"), if (words.value) 1 else 0, { words.value = it == 1 })
        if (words.value) SceneWords(scene, model) else {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalAlignment = Alignment.Top
            ) {
                listOf("\u672A\u7EC3\u8FC7", "\u5168\u90E8", "\u5165\u95E8", "\u8FDB\u9636").forEach { selected ->
                    TpPill(selected, selected == level.value, { level.value = selected })
                }
            }
            val active = level.value
            val filtered = scene.dialogs.filter {
                // Two labels map to the "basic" and "advanced" levels. One keeps only dialogs not
                // yet practiced. Every other label keeps everything.
                when (active) {
                    "\u5165\u95E8" -> it.level == "basic"
                    "\u8FDB\u9636" -> it.level == "advanced"
                    "\u672A\u7EC3\u8FC7" -> model.data.dialogs[it.id]?.practiced != true
                    else -> true
                }
            }
            // Only the two level pills narrow the completed list. The practiced pill and the
            // default one show all completed dialogs.
            val completedDialogs = scene.dialogs.filter {
                model.data.dialogs[it.id]?.completed == true &&
                    (active !in listOf("\u5165\u95E8", "\u8FDB\u9636") || it.level == if (active == "\u5165\u95E8") "basic" else "advanced")
            }
            LazyColumn(
                modifier = Modifier.testTag("scene-dialog-list"),
                verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
                contentPadding = PaddingValues(bottom = TpSpace.section)
            ) {
                // The one unlocked flag expands or collapses both sections at once.
                item {
                    SectionHead(
                        "\u5DF2\u5BF9\u8BDD\u8BA1\u6570\u533A\u95F4",
                        if (unlocked.value) "\u5DF2\u5B8C\u6210 / ${completedDialogs.size} \u6BB5" else "${completedDialogs.size} \u6BB5",
                        action = {
                            if (completedDialogs.size >= 3) {
                                TpPill(
                                    if (unlocked.value) "\u6536\u8D77" else "\u5C55\u5F00",
                                    unlocked.value,
                                    { unlocked.value = !unlocked.value }
                                )
                            }
                        }
                    )
                }
                if (completedDialogs.isEmpty()) {
                    item { TpEmpty("\u8FD8\u6CA1\u6709\u5DF2\u5B8C\u6210\u5BF9\u8BDD", "\u5B8C\u6210\u4E00\u6BB5\u7EC3\u4E60\u540E\uFF0C\u5B83\u4F1A\u81EA\u52A8\u8FDB\u5165\u8FD9\u91CC\u3002") }
                } else {
                    // Collapsed, each section shows only its first dialog.
                    items(
                        items = if (unlocked.value) completedDialogs else completedDialogs.take(1),
                        key = { "done-${it.id}" }
                    ) { dialog -> DialogCard(dialog, model, onDialog) }
                }

                item {
                    SectionHead(
                        "\u672A\u5BF9\u8BDD\u8BA1\u6570\u533A\u95F4",
                        "${filtered.size} \u6BB5"
                    )
                }
                if (filtered.isEmpty()) {
                    item { TpEmpty("\u8FD9\u5C42\u5BF9\u8BDD\u5DF2\u7EC3\u7532\u7684", "\u7EE7\u7EED\u7528\u5E38\u7528\u8BCD\u6216\u5176\u4ED6\u5C42\u6B21\u6269\u5C55\u8868\u8FBE\u3002") }
                } else {
                    // Uses the same unlocked flag as the completed section, so expanding there
                    // also expands this list.
                    items(
                        items = if (unlocked.value) filtered else filtered.take(1),
                        key = { "unopened-${it.id}" }
                    ) { dialog -> DialogCard(dialog, model, onDialog) }
                }
            }
        }
    }
}
