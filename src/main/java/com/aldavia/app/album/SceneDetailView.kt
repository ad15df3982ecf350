/*
 * Builds the detail screen for one photo scene as a single lazy column. It shows a back header, a
 * cover, the scene's photos in two-column rows, the words found in them and, when the speaking
 * service maps this scene to one of its own, a button into a practice dialog. The summary is read
 * from the archive and cached in composition. Photo taps and word taps hand an ArchiveRoute to
 * onOpen rather than navigating here. With no summary, only the header, a placeholder cover and an
 * empty-state caption are shown.
 */
package com.aldavia.app.album

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.aldavia.app.archive.BadgeStyle
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.app.archive.GoChevron
import com.aldavia.app.archive.SectionHeader
import com.aldavia.app.archive.WordBadge
import com.aldavia.app.words.WordStatusPill
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpHeader
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.PhotoScene
import com.aldavia.domain.SceneRules
import com.aldavia.domain.SceneSummary
import com.aldavia.domain.WordStatus
import com.aldavia.domain.displayName

/// 一个场景下的照片 + 累积词，以及本场景对话的练习入口。
@Composable
fun SceneDetailView(scene: PhotoScene, onBack: () -> Unit, onOpen: (ArchiveRoute) -> Unit) {
    val services = LocalAppServices.current
    val archive = services.archive
    // The summary is keyed on both the archive and the scene, so it is looked up again when either
    // changes and reused on plain recompositions; a null result selects the empty-state branch
    // below.
    val summary = remember(archive, scene) { archive.scene(scene) }
    // Entries are paired for the two-column grid; five entries chunk into rows of sizes 2, 2 and
    // 1, and a null summary gives an empty list.
    val rows = remember(summary) { summary?.entries?.chunked(2).orEmpty() }
    var appeared by rememberSaveable { mutableStateOf(false) }

    // The Unit key runs this once when the screen enters composition, not on every recomposition;
    // the safe call skips the refresh when there is no speaking service.
    LaunchedEffect(Unit) {
        appeared = true
        services.speaking?.refresh()   // 刷新口语数据，用于本场景的练习入口
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("sceneDetail"),
        contentPadding = PaddingValues(start = TpSpace.page, top = TpSpace.small, end = TpSpace.page, bottom = TpSpace.section),
    ) {
        item("back") { TpHeader(title = "", onBack = onBack) }

        if (summary == null) {
            // The cover is built from a placeholder summary with no entries and no words, so Cover
            // falls back to the default scene photo and its caption shows zero counts.
            item("cover") { Cover(SceneSummary(scene, emptyList(), emptyList())) }
            item("empty") {
                BasicText("这个场景还没有照片", style = TpText.caption.copy(color = Tp.soft))
            }
        } else {
            item("cover") { Cover(summary) }

            item("photosTitle") { SectionHeader("照片 ${summary.entries.size}") }
            // Each entry lands in exactly one chunk, so the first entry's id keys its row uniquely
            // as long as entry ids are unique.
            itemsIndexed(rows, key = { _, row -> "photos-${row[0].id}" }) { _, row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { e ->
                        Column(
                            // 可操作照片元素 > 48dp：点开大图。
                            Modifier.weight(1f).semantics(mergeDescendants = true) { role = Role.Button }
                                .clickable { onOpen(ArchiveRoute.Photo(e.id)) },
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            DiaryPhoto(e.id, Modifier.fillMaxWidth().height(110.dp).clip(TpShape.card), 400)
                            BasicText(e.displayName(), style = TpText.caption.copy(color = Tp.ink), maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                    }
                    // On an odd-sized last row, the spacer takes the second weight slot so the
                    // lone photo stays half width instead of stretching across the row.
                    if (row.size == 1) Spacer(Modifier.weight(1f))
                }
            }

            item("wordsTitle") { SectionHeader("认出的词 ${summary.words.size}") }
            itemsIndexed(summary.words, key = { _, word -> "word-${word.id}" }) { _, word ->
                WordRow(word, onOpen = OpenWordAction(onOpen, word))
            }

            // The practice entry needs a chain of lookups: a speaking service, its catalog, a
            // photoMap entry for the lowercased scene name, and a catalog scene whose id matches.
            // A null at any step hides the button.
            val speaking = services.speaking
            val catalog = speaking?.catalog
            val preview = catalog?.photoMap?.get(scene.name.lowercase())?.let { sid ->
                catalog.scenes.firstOrNull { it.id == sid }
            }
            if (speaking != null && preview != null) {
                item("speaking-entry") {
                    // This runs inside the item lambda, so the recommendation is recomputed
                    // whenever the item recomposes. A null result gives the disabled 即将开放 label,
                    // and the click guard then does nothing.
                    val nd = preview.let { SceneRules.recommended(it, speaking.data.dialogs) }
                    TpButton(
                        text = nd?.let { "去练：${it.name} ›" } ?: "即将开放",
                        onClick = { nd?.let { onOpen(ArchiveRoute.SpeakingDialog(it.id)) } },
                        enabled = nd != null,
                    )
                }
            }
        }
    }
}

@Composable
private fun Cover(summary: SceneSummary) {
    // The children stack in declaration order: the photo, then a gradient darkening to 70% black
    // at the bottom, then the text anchored at the bottom start, so the white text sits on the
    // darkest part.
    Box(Modifier.fillMaxWidth().height(190.dp).clip(TpShape.card)) {
        // maxByOrNull on createdAt picks the newest entry as the backdrop; with no entries it
        // yields null, and the elvis falls through to the default scene photo.
        summary.entries.maxByOrNull { it.createdAt }?.let {
            DiaryPhoto(it.id, Modifier.fillMaxSize(), 600)
        } ?: DefaultScenePhoto(scene = summary.scene, modifier = Modifier.fillMaxSize())
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.7f)))))
        Column(Modifier.align(Alignment.BottomStart).padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText(summary.scene.zh, style = TpText.pageTitle.copy(color = Color.White))
                BasicText(summary.scene.en, style = TpType.display(26.sp).copy(color = Color.White))
            }
            BasicText(
                "${summary.entries.size} 张照片 · ${summary.words.size} 个词 · 已掌握 ${summary.masteredCount}",
                style = TpText.caption.copy(color = Color.White),
            )
        }
    }
}

@Composable
internal fun WordRow(word: SceneSummary.Word, onOpen: () -> Unit) {
    // A mastered word's English text is drawn in the soft colour instead of ink, dimming it next
    // to the words still being learned.
    val mastered = word.info.status == WordStatus.MASTERED
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onOpen).testTag("sceneWord-${word.info.key}")
            .semantics { contentDescription = word.sticker.en }.padding(vertical = TpSpace.small),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(TpSpace.small), verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                word.sticker.en,
                style = TpType.english(TpFontSize.size14).copy(color = if (mastered) Tp.soft else Tp.ink),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                autoSize = TextAutoSize.StepBased(minFontSize = TpFontSize.size9_8, maxFontSize = TpFontSize.size14),
            )
            BasicText(
                word.sticker.zh,
                style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size12_5),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
        }
        // The badge appears only when the word was found in more than one photo; a photoCount of 3
        // shows ×3, and a count of 1 shows nothing.
        if (word.info.photoCount > 1) WordBadge(text = "×${word.info.photoCount}", style = BadgeStyle.LINK)
        WordStatusPill(word.info.status)
        GoChevron()
    }
}
