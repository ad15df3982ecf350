/*
 * Renders the word bank: a scrollable list that combines archived words, grouped by status, with
 * favorited daily words that are not archived yet. A single saveable `filter` (null meaning all
 * statuses) is shared by the count tiles, the review banner and the filter chips. Each of these
 * sets it when tapped, and the change recomputes `groups` and decides which sections are emitted.
 * Tapping a word row pushes a `ArchiveRoute.Word` onto the given tab. The speaker buttons launch
 * `speakWord` in a scope tied to this composition. `WordRow` and `WordStatusPill` build each row
 * from a `WordInfo`, and the status label and colour come from the exhaustive `when` helpers.
 */
package com.aldavia.app.words

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import com.aldavia.app.ArchiveNav
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.RootTab
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.DiaryCrop
import com.aldavia.app.archive.GoChevron
import com.aldavia.app.archive.card
import com.aldavia.app.speaking.SpeakerAction
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.PhotoScene
import com.aldavia.domain.WordGroup
import com.aldavia.domain.WordInfo
import com.aldavia.domain.WordStatus
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

@Composable
fun WordsView(nav: ArchiveNav, tab: RootTab = RootTab.ALBUM) {
    val services = LocalAppServices.current
    val archive = services.archive
    val dailyWords = services.dailyWords
    // Maps word keys to daily-word entries. When `dailyWords` is null the map is empty, so every
    // favorite-related count and section below reduces to the archive alone.
    val favoriteWords = dailyWords?.state?.collectAsState()?.value?.favorites ?: emptyMap()
    // `rememberSaveable` keeps the chosen filter across configuration changes. Null is the "all"
    // state and matches the first tile and the first chip.
    var filter by rememberSaveable { mutableStateOf<WordStatus?>(null) }
    val scope = rememberCoroutineScope()
    // Recomputed only when the archive instance or the filter changes. Under a filter, groups of
    // other statuses are expected to be absent, so the emptiness check further down depends on
    // this call.
    val groups = remember(archive, filter) { archive.wordBank(filter) }
    // Keyed on Unit so recomposition never restarts it. The block runs each time the lifecycle
    // reaches STARTED, and the result it returns is what runs on stop or disposal.
    LifecycleStartEffect(Unit) { WordStopOrDisposeEffect(this, services) }
    LazyColumn(
        Modifier.fillMaxSize().background(Tp.bg).testTag("wordBank"),
        contentPadding = PaddingValues(TpSpace.page, TpSpace.compact, TpSpace.page, TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.small),
    ) {
        // The whole-bank empty state appears only when there are neither archived words nor
        // favorites. Otherwise the summary, filters and groups are emitted even if the current
        // filter matches nothing.
        if (archive.words.isEmpty() && favoriteWords.isEmpty()) {
            item("empty", content = ComposableSingletonsWordsView.`lambda-1109621384`)
        } else {
            item("summary") {
                // Daily words not yet in the archive count as new words
                val dailyNewCount = favoriteWords.keys.count { it !in archive.words }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // The list is null, then REVIEW, NEW and MASTERED, giving one equal-width tile
                    // for "all" plus one per status. For example, with 2 REVIEW words, 1 NEW word
                    // and one unarchived favorite, the tiles read 4, 2, 2 and 0.
                    listOf<WordStatus?>(null).plus(listOf(WordStatus.REVIEW, WordStatus.NEW, WordStatus.MASTERED)).forEach { status ->
                        val count = status?.let { s -> archive.words.values.count { it.status == s } + if (s == WordStatus.NEW) dailyNewCount else 0 } ?: (archive.words.size + dailyNewCount)
                        Column(
                            Modifier.weight(1f).heightIn(min = 64.dp).clip(TpShape.cardSmall).background(Tp.card).clickable(role = Role.Button) { filter = status }.testTag("wordCount-${status?.name ?: "ALL"}").semantics { selected = filter == status }.padding(horizontal = 8.dp, vertical = 10.dp),
                        ) {
                            BasicText("$count", style = TpType.english(22.sp).copy(color = Tp.ink))
                            BasicText(status?.let(::statusName) ?: "个词", style = TpText.caption.copy(fontSize = 11.sp))
                        }
                    }
                }
            }
            // Counts archived words only. Favorites are always NEW, so they never add to the
            // review banner.
            val needReviewCount = archive.words.values.count { it.status == WordStatus.REVIEW }
            if (needReviewCount > 0) {
                item("review") {
                    Row(Modifier.fillMaxWidth().clip(TpShape.card).background(Tp.ink).clickable(role = Role.Button) { filter = WordStatus.REVIEW }.testTag("reviewWords").padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The thumbnail comes from the most recent sighting of the first word in
                        // the first REVIEW group. If any step in the chain is empty, the banner
                        // simply shows no image.
                        archive.wordBank(WordStatus.REVIEW).firstOrNull()?.words?.firstOrNull()?.sightings?.lastOrNull()?.let { sighting -> DiaryCrop(sighting.entryId, sighting.sticker.box, Modifier.padding(end = 10.dp).size(32.dp).clip(RoundedCornerShape(8.dp)), 240) }
                        Column(Modifier.weight(1f)) {
                            BasicText("有 $needReviewCount 个词正在复习中", style = TpText.body.copy(color = Tp.paper, fontSize = 14.sp, fontWeight = FontWeight.Bold))
                            BasicText("再见一面，记得更牢", style = TpText.caption.copy(color = Tp.paper.copy(alpha = 0.7f)))
                        }
                        BasicText("›", style = TpText.caption.copy(color = Tp.paper))
                    }
                }
            }
            item("filters") {
                FlowRow(modifier = Modifier.padding(top = TpMeasure.tight, bottom = TpMeasure.tight), horizontalArrangement = Arrangement.spacedBy(TpSpace.small), verticalArrangement = Arrangement.spacedBy(TpSpace.small)) {
                    // The chip order follows `WordGroup.order` after a leading "all" chip, so it
                    // may differ from the fixed tile order above.
                    for (status in listOf<WordStatus?>(null).plus(WordGroup.order)) {
                        val selected = filter == status
                        // `selected` is captured per chip. It drives both the fill and border
                        // colours and the accessibility selected state.
                        Box(Modifier.heightIn(min = 48.dp).background(if (selected) Tp.mine else Tp.card, CircleShape).border(TpMeasure.outline, if (selected) Tp.ink else Tp.line, CircleShape).clip(CircleShape).clickable(role = Role.Button) { filter = status }.semantics { this.selected = selected }.testTag("filter-${status?.name ?: "ALL"}").padding(horizontal = TpSpace.regular, vertical = TpSpace.small), contentAlignment = Alignment.Center) {
                            BasicText(status?.let { statusName(it) } ?: "全部", style = TextStyle(color = Tp.ink, fontSize = TpFontSize.size14))
                        }
                    }
                }
            }
            // Under "all" and NEW, the empty message is hidden while unarchived favorites will
            // still be listed below.
            if (groups.isEmpty() && !((filter == null || filter == WordStatus.NEW) && favoriteWords.keys.any { it !in archive.words })) {
                // NEW gets its own message; every other filter inserts the status name into the
                // shared sentence.
                item("filteredEmpty") { EmptyWords(if (filter == WordStatus.NEW) "还没有新词" else "还没有${filter?.let(::statusName)}的词") }
            }
            // Each group emits a header item keyed by status and then one item per word. Lazy-list
            // keys must be unique across the whole column, so they carry distinct prefixes from
            // the daily rows and fixed items.
            groups.forEach { group ->
                item("group-${group.status}") {
                    BasicText("${statusName(group.status)} ${group.words.size}", Modifier.padding(top = TpMeasure.tight).testTag("wordGroup-${group.status}"), style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size12_5, fontWeight = FontWeight.Bold))
                }
                items(group.words, key = { "word-${it.key}" }) { word ->
                    WordRow(word, onOpen = { nav.push(tab, ArchiveRoute.Word(word.key)) }, onSpeak = { source -> scope.launch { services.speakWord(word.title, source) } })
                }
            }
        }
        // Daily favorites are appended after the groups, only for "all" and NEW. They sit outside
        // the empty check, but if both sources are empty this map is empty too, so nothing is
        // added.
        if (filter == null || filter == WordStatus.NEW) {
            // Favorites already in the archive are skipped, so a word is never listed both as a
            // group row and as a daily row.
            favoriteWords.filterKeys { it !in archive.words }.forEach { (wordKey, daily) ->
                item("daily-$wordKey") {
                    Row(Modifier.fillMaxWidth().clip(TpShape.cardSmall).background(Tp.card).clickable(role = Role.Button) { nav.push(tab, ArchiveRoute.Word(wordKey)) }.testTag("dailyWord-$wordKey").padding(10.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Column(Modifier.weight(1f)) {
                            BasicText(daily.word, style = TpType.english(15.sp).copy(color = Tp.ink))
                            BasicText("每日一词", style = TpText.caption)
                        }
                        // Unarchived favorites are always shown as NEW, matching how
                        // `dailyNewCount` adds them to the NEW and "all" tiles.
                        WordStatusPill(WordStatus.NEW)
                        SpeakerAction(onClick = { source -> scope.launch { services.speakWord(daily.word, source) } })
                        GoChevron()
                    }
                }
            }
        }
        // Appended after every branch, including the whole-bank empty state.
        item("words-end", content = ComposableSingletonsWordsView.`lambda-596362243`)
    }
}

/**
 * The `when` has no else branch, so adding a `WordStatus` value stops compilation until a label is
 * mapped here. `statusColor` and the pill background follow the same rule.
 */
private fun statusName(status: WordStatus): String = when (status) {
    WordStatus.REVIEW -> "复习中"
    WordStatus.NEW -> "新词"
    WordStatus.MASTERED -> "已掌握"
}

/**
 * Shared centred message for empty states; the caller supplies the whole text.
 */
@Composable
internal fun EmptyWords(text: String) {
    BasicText(text, Modifier.fillMaxWidth().padding(vertical = TpSpace.button), style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size14, textAlign = TextAlign.Center, lineHeight = TpFontSize.size22))
}

private fun statusColor(status: WordStatus) = when (status) {
    WordStatus.REVIEW -> Tp.bad
    WordStatus.NEW -> Tp.blue
    WordStatus.MASTERED -> Tp.ok
}

/**
 * Small rounded label whose background uses the soft variant of the status colour, while the text
 * uses the full colour from `statusColor`.
 */
@Composable
fun WordStatusPill(status: WordStatus) {
    BasicText(
        statusName(status),
        Modifier.background(when (status) { WordStatus.REVIEW -> Tp.brandSoft; WordStatus.NEW -> Tp.blueSoft; WordStatus.MASTERED -> Tp.okSoft }, CircleShape).padding(horizontal = 6.dp, vertical = 3.dp),
        style = TpText.caption.copy(color = statusColor(status), fontSize = 10.sp, fontWeight = FontWeight.Bold),
    )
}

/**
 * One card per archived word. It shows a thumbnail from the latest sighting, the title, a one-line
 * origin hint, the status pill, a speak button and a chevron. Tapping the card calls `onOpen`, and
 * the speaker forwards its source value to `onSpeak`.
 */
@Composable
internal fun WordRow(info: WordInfo, onOpen: () -> Unit, onSpeak: (Any) -> Unit) {
    val sighting = info.sightings.lastOrNull()
    val services = LocalAppServices.current
    val entries = services.entries
    // Cached per entries instance and word key, so the lookup is not repeated on every
    // recomposition.
    val source = remember(entries, info.key) { spokenSource(entries, info.key) }
    // The hint follows a fixed precedence. Marked-known wins first, then a spoken source date,
    // then a photo count above one, then the latest sighting's date with its scene (OTHER when the
    // scene is null), and otherwise an empty string. For example, a word that is not marked known,
    // has no spoken source and has a photo count of 3 gets the photo-count text with 3.
    val sourceText = if (info.markedKnown) "本来就会" else source?.let { "${DayText.date(it.startedAt).format(DateTimeFormatter.ofPattern("MM.dd"))} 你亲口说过" } ?: if (info.photoCount > 1) "在 ${info.photoCount} 张照片里见过" else sighting?.let { "${DayText.date(it.date).format(DateTimeFormatter.ofPattern("MM.dd"))} · ${(it.scene ?: PhotoScene.OTHER).zh}" } ?: ""
    Row(
        Modifier.fillMaxWidth().card(16).clip(RoundedCornerShape(TpSpace.regular)).clickable(role = Role.Button, onClick = onOpen).testTag("wordRow-${info.key}").semantics { contentDescription = info.title }.padding(10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Words with no sightings get no thumbnail, and the title column expands into the space.
        sighting?.let { DiaryCrop(it.entryId, it.sticker.box, Modifier.size(40.dp).clip(RoundedCornerShape(10.dp)), 240) }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            BasicText(info.title, style = TpType.english(15.sp).copy(color = Tp.ink), overflow = TextOverflow.Ellipsis, maxLines = 2)
            BasicText(sourceText, style = TextStyle(color = Tp.soft, fontSize = 11.sp), overflow = TextOverflow.Ellipsis, maxLines = 2)
        }
        WordStatusPill(info.status)
        // The paper-coloured circle gives the speaker a backdrop against the card.
        Box(Modifier.background(Tp.paper, CircleShape)) { SpeakerAction(onClick = onSpeak) }
        GoChevron()
    }
}
