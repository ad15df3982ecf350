/*
 * Builds the detail screen for one word as a single lazy column. The column shows a header with
 * title and gloss, a grid of photo sightings, an insight note, a sentence the user said,
 * collocation chips, a mastery note and a known toggle. When the key exists only as a favorited
 * daily word and not in the archive, the screen hands off to DailyWordScreen instead. The title,
 * the cards and the chips all play speech through CoroutineScope.speak and share one MutableState
 * that holds the text being read. That state drives every highlight, and a per-state token lets
 * only the newest utterance clear it. SeenCard draws one sighting: tapping the card speaks the
 * sticker text, and its icon button opens the photo.
 */
package com.aldavia.app.words

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.AppServices
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.LocalAppServices
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.DiaryCrop
import com.aldavia.app.archive.SectionHeader
import com.aldavia.app.archive.PhotoPlaceholder
import com.aldavia.app.progress.DailyWordScreen
import com.aldavia.app.speaking.hintWords
import com.aldavia.app.speaking.wordUnderlines
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpHeader
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShadow
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.PhotoScene
import com.aldavia.domain.WORD_ACCENT
import com.aldavia.domain.WordGloss
import com.aldavia.domain.WordInfo
import com.aldavia.domain.WordStatus
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 单词详情：出现过的照片、你说过的句子、常见搭配、掌握说明和「我认识」开关。
 */
@Composable
fun WordDetailView(wordKey: String, onBack: () -> Unit, onOpenOrBack: (ArchiveRoute) -> Unit) {
    val services = LocalAppServices.current
    // The value is null when the dailyWords service is missing, when its state is null, or when
    // the key has no favorite. Because the state is collected with collectAsState, adding or
    // removing a favorite recomposes this screen.
    val favorited = services.dailyWords?.state?.collectAsState()?.value?.favorites?.get(wordKey)
    // This is non-null only for a favorite whose key is absent from the archive's words. A
    // favorite that also has an archive record falls through and gets the daily-source card
    // further down.
    val onlyFavorite = favorited?.takeIf { wordKey !in services.archive.words }
    if (onlyFavorite != null) {
        // LocalDate.parse expects an ISO date string, so a date in any other format throws here.
        // The early return skips every hook below, so this branch composes a different set of
        // remembered state from the full screen.
        DailyWordScreen(LocalDate.parse(onlyFavorite.date), onBack, onlyFavorite)
        return
    }
    val archive = services.archive
    // The lookup is cached per archive and key. A null result leads to the single "empty" item
    // instead of the detail sections.
    val detail = remember(archive, wordKey) { archive.detail(wordKey) }
    val title = detail?.info?.title
    // Keying on title resets gloss to null whenever a different word is shown.
    var gloss by remember(title) { mutableStateOf<WordGloss?>(null) }
    // Loading starts true only when there is a title to look up. Without one, the metadata
    // placeholder line is never reserved.
    var loadingGloss by remember(title) { mutableStateOf(title != null) }
    LaunchedEffect(title) {
        // 音标和词性是信息，不是必要交互；缺词典或出网失败时安静留白。
        try {
            val word = title ?: return@LaunchedEffect
            val cache = services.lookupCache
            val api = services.speaking?.api
            // With no cache or no speaking api, the lookup is skipped. The finally block still
            // clears loadingGloss, so the placeholder line collapses.
            if (cache == null || api == null) return@LaunchedEffect
            // The result is stored only on success. Any non-cancellation exception leaves gloss
            // null and the metadata line empty.
            gloss = cache.lookup(word, WordLookupReference { api })
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the effect can stop when the title changes or the screen
            // leaves composition. The finally block still runs before that.
            throw e
        } catch (_: Exception) {
        } finally {
            loadingGloss = false
        }
    }
    // Saveable, so an expanded photo grid stays expanded after configuration changes.
    var expanded by rememberSaveable { mutableStateOf(false) }
    // animateFloatAsState starts from its first target. After a restore, appeared is already true,
    // so the rows show at full alpha with no fade.
    var appeared by rememberSaveable { mutableStateOf(false) }
    // The state object itself is kept, not just its value, because speak and StopSpeechOnDispose
    // need it and it is the key in speakTokens.
    val playingState = remember { mutableStateOf<String?>(null) }
    var playing by playingState
    val scope = rememberCoroutineScope()

    fun speak(text: String) = scope.speak(services, playingState, text)

    LaunchedEffect(Unit) { appeared = true }
    // The shared playing state is passed to StopSpeechOnDispose, which the lifecycle effect
    // returns as its stop handler.
    LifecycleStartEffect(Unit) { StopSpeechOnDispose(services, playingState) }

    val columns = 2
    val sightings = remember(detail, expanded) {
        // Until expanded, at most six sightings show, which is three rows of two. For example,
        // with 9 sightings, 6 are shown and the expand link reads 9.
        detail?.sightings?.let { if (expanded) it else it.take(6) } ?: emptyList()
    }
    // chunked(2) can leave a single-item last row. For example, 5 sightings become rows of 2, 2
    // and 1.
    val rows = remember(sightings) { sightings.chunked(columns) }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .testTag("wordDetail"),
        contentPadding = PaddingValues(
            start = TpSpace.page,
            top = TpSpace.small,
            end = TpSpace.page,
            bottom = TpSpace.section,
        ),
    ) {
        item("back") {
            // The header is given an empty title, so it serves only as the back control.
            TpHeader("", onBack)
        }
        if (favorited != null) {
            item("daily-source") {
                TpCard {
                    BasicText("每日一词 · ${favorited.zh}", style = TpText.body)
                    for (quote in favorited.quotes) {
                        BasicText(quote.en, style = TpText.body)
                    }
                    TpButton(
                        "取消收藏每日一词",
                        onClick = { scope.launch { services.removeWordAndUpdateProgress(wordKey) } },
                        secondary = true,
                    )
                }
            }
        }
        if (detail == null) {
            item("empty") {
                BasicText("还没有这个词的记录", style = TpText.caption)
            }
        } else {
            val info = detail.info
            item("header") {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = TpSpace.page),
                    verticalArrangement = Arrangement.spacedBy(TpSpace.small),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    val fontSize: TextUnit = 56.sp
                    // The layout result is captured from onTextLayout so drawBehind can place
                    // underlines. Before the first layout it is null and nothing is drawn.
                    var layout by remember(info.title) { mutableStateOf<TextLayoutResult?>(null) }
                    // The ranges of the hint words in the title are computed once per title and
                    // drawn as underlines beneath the matching text.
                    val hintWords = remember(info.title) { hintWords(info.title).map { it.range } }
                    BasicText(
                        info.title,
                        modifier = Modifier
                            .background(
                                if (playing == info.title) Tp.brandSoft else Color.Transparent,
                                RoundedCornerShape(TpMeasure.inset),
                            )
                            .clickable(role = Role.Button) {
                                services.telemetry?.event("word_play_tts")
                                // The title is highlighted while playing equals it. Any card or
                                // chip with identical English text lights up at the same moment.
                                speak(info.title)
                            }
                            .testTag("wordTitle")
                            .padding(horizontal = TpSpace.small)
                            .drawBehind { layout?.let { wordUnderlines(it, hintWords) } },
                        onTextLayout = { layout = it },
                        maxLines = 1,
                        autoSize = TextAutoSize.StepBased(fontSize / 2, fontSize, TpFontSize.size1),
                        style = TpType.display(fontSize).copy(color = Tp.ink),
                    )
                    // Blank IPA or part-of-speech values are dropped before joining. With both
                    // present the line reads "ipa · pos"; with neither it is empty and hidden
                    // unless still loading.
                    val line = listOfNotNull(
                        gloss?.ipa(WORD_ACCENT)?.takeUnless(String::isBlank),
                        gloss?.pos?.takeUnless(String::isBlank),
                    ).joinToString(" · ")
                    // 查询中的空文本也用最小高度占位。
                    if (loadingGloss || line.isNotEmpty()) {
                        BasicText(
                            line,
                            modifier = Modifier.heightIn(min = 20.dp).testTag("wordMetadata"),
                            style = TpText.caption,
                        )
                    }
                    if (info.zhText.isNotEmpty()) {
                        BasicText(info.zhText, style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size14))
                    }
                }
                SectionHeader(
                    "在 ${info.photoCount} 张照片里出现过",
                    note = "点卡片听发音",
                )
            }
            // Each row is keyed by the entry id of its first sighting. Expanding appends rows
            // without rekeying the rows already shown.
            itemsIndexed(rows, key = { _, row -> "photos-${row[0].entryId}" }) { _, row ->
                val rowAlpha by animateFloatAsState(if (appeared) 1f else 0f)
                Row(
                    Modifier.fillMaxWidth().alpha(rowAlpha),
                    horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                ) {
                    row.forEach { sighting ->
                        SeenCard(
                            sighting,
                            playing = playing == sighting.sticker.en,
                            modifier = Modifier.weight(1f),
                            onSpeak = { speak(sighting.sticker.en) },
                            onOpen = { onOpenOrBack(ArchiveRoute.Photo(sighting.entryId)) },
                        )
                    }
                    // A short last row is padded with weighted spacers, so a lone card keeps half
                    // the width instead of stretching.
                    repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // The expand link shows only while the list is truncated. Nothing here sets expanded
            // back to false, so once tapped it stays gone.
            if (sightings.size < detail.sightings.size) {
                item("expand") {
                    BasicText(
                        "展开全部 ${detail.sightings.size} 张",
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(role = Role.Button) { expanded = true }
                            .testTag("expandPhotos")
                            .padding(vertical = TpMeasure.inset),
                        style = TextStyle(color = Tp.ink, fontSize = TpFontSize.size13, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center),
                    )
                }
            }
            item("insight") {
                BasicText(
                    detail.insight,
                    modifier = Modifier
                        .padding(top = TpMeasure.strongOutline)
                        .fillMaxWidth()
                        .background(Tp.mine.copy(alpha = 0.18f), RoundedCornerShape(TpSpace.regular))
                        .padding(horizontal = TpSpace.compact, vertical = TpMeasure.inset),
                    style = TextStyle(color = Tp.ink, fontSize = TpFontSize.size13, lineHeight = TpFontSize.size21),
                )
            }
            // A null result from spokenSource leaves out the whole "you said" section.
            spokenSource(services.entries, wordKey)?.let { source ->
                item("spoken") {
                    SectionHeader("你说过")
                    TpCard {
                        BasicText("“${source.first}”", style = TpType.english(16.sp).copy(color = Tp.ink))
                        BasicText("${DayText.monthDay(source.startedAt)} · 你自己说的", style = TpText.caption)
                    }
                }
            }
            if (detail.collocations.isNotEmpty()) {
                item("collocations") {
                    SectionHeader("常见搭配", "点按钮听发音")
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                        verticalArrangement = Arrangement.spacedBy(TpSpace.small),
                    ) {
                        // A chip is highlighted when the playing text equals its English. Tapping
                        // it speaks that text through the same shared state as the title.
                        detail.collocations.forEach { collocation ->
                            Row(
                                Modifier
                                    .heightIn(min = 48.dp)
                                    .dropShadow(TpShape.cardSmall, TpShadow.card)
                                    .background(
                                        if (playing == collocation.en) Tp.brandSoft else Tp.card,
                                        TpShape.cardSmall,
                                    )
                                    .border(1.dp, Tp.line, TpShape.cardSmall)
                                    .clip(TpShape.cardSmall)
                                    .clickable(role = Role.Button) { speak(collocation.en) }
                                    .testTag("collocation-${collocation.en}")
                                    .semantics { contentDescription = "朗读 ${collocation.en}" }
                                    .padding(horizontal = 12.dp, vertical = 10.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                TpIcon(TpIcons.Speaker, modifier = Modifier.size(18.dp), tint = Tp.brand)
                                Column(Modifier.weight(1f, fill = false)) {
                                    BasicText(collocation.en, style = TpType.english(13.sp).copy(color = Tp.ink))
                                    if (collocation.zh.isNotBlank()) {
                                        BasicText(collocation.zh, style = TpText.caption)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            item("mastery") {
                // Mastered words get the ok colours. Every other status gets the placeholder
                // background and soft text.
                val mastered = info.status == WordStatus.MASTERED
                BasicText(
                    detail.masteryNote,
                    modifier = Modifier
                        .padding(top = TpMeasure.cardSmall)
                        .fillMaxWidth()
                        .background(
                            if (mastered) Tp.okSoft else PhotoPlaceholder,
                            RoundedCornerShape(TpSpace.regular),
                        )
                        .padding(horizontal = TpSpace.regular, vertical = TpSpace.compact)
                        .testTag("masteryNote"),
                    style = TextStyle(
                        color = if (mastered) Tp.ok else Tp.soft,
                        fontSize = TpFontSize.size13, fontWeight = FontWeight.Bold, lineHeight = TpFontSize.size21,
                    ),
                )
            }
            // Auto-mastered words get no toggle. For the others, markedKnown only picks the undo
            // or the confirm styling and label.
            if (!info.isAutoMastered) {
                item("known") {
                    Box(
                        Modifier.fillMaxWidth().padding(top = TpSpace.compact),
                        contentAlignment = Alignment.Center,
                    ) {
                        // 撤销时不加底色和描边。
                        val undo = info.markedKnown
                        BasicText(
                            if (undo) "撤销「我认识」" else "✓ 我认识这个词",
                            modifier = Modifier
                                .then(
                                    if (undo) Modifier else Modifier
                                        .background(Tp.card, CircleShape)
                                        .border(TpMeasure.outline, Tp.line, CircleShape),
                                )
                                .clip(CircleShape)
                                .clickable(role = Role.Button) { scope.launch { services.markWordKnown(info) } }
                                .testTag("knownButton")
                                .padding(horizontal = TpSpace.regular, vertical = TpSpace.small),
                            style = TextStyle(
                                color = if (undo) Tp.soft else Tp.ink,
                                fontSize = if (undo) TpFontSize.size13 else TpFontSize.size14,
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                }
            }
        }
    }
}

// 朗读期间高亮对应文字，读完且没有被新的朗读替换时清除。
private val speakTokens = WeakHashMap<MutableState<String?>, Any>()

/**
 * speak stores a fresh token for this state, sets the highlight, then speaks in a coroutine. The
 * WeakHashMap is keyed by the MutableState, so its entry can be dropped once the screen's state
 * object is no longer referenced. For example, speaking A and then B before A ends leaves B's
 * token in the map. When A finishes, its token no longer matches, so B stays highlighted until B
 * itself completes.
 */
internal fun CoroutineScope.speak(services: AppServices, playing: MutableState<String?>, text: String) {
    val token = Any()
    speakTokens[playing] = token
    playing.value = text
    launch {
        services.speakWord(text)
        // The === identity check on a new Any() cannot match a newer call's token, even if both
        // calls spoke the same text.
        if (speakTokens[playing] === token) playing.value = null
    }
}

@Composable
internal fun SeenCard(
    sighting: WordInfo.Sighting,
    playing: Boolean,
    modifier: Modifier,
    onSpeak: () -> Unit,
    onOpen: () -> Unit,
) {
    // The metadata joins the sticker's Chinese text, the scene name (OTHER when the scene is null)
    // and the date as MM.dd. Empty parts are dropped, so there are no stray separators.
    val meta = listOf(
        sighting.sticker.zh,
        (sighting.scene ?: PhotoScene.OTHER).zh,
        DayText.date(sighting.date).format(DateTimeFormatter.ofPattern("MM.dd")),
    ).filter { it.isNotEmpty() }.joinToString(" · ")
    Column(
        modifier
            .fillMaxWidth()
            .background(Tp.card, TpShape.card)
            .border(TpMeasure.strongOutline, if (playing) Tp.brand else Color.Transparent, TpShape.card)
            .clip(TpShape.card)
            .clickable(role = Role.Button, onClick = onSpeak)
            .testTag("seenCard")
            .semantics { contentDescription = sighting.sticker.en },
    ) {
        // The card shows the entry's image cropped to the sticker's box, at a fixed 1.9 aspect
        // ratio.
        DiaryCrop(sighting.entryId, sighting.sticker.box, Modifier.fillMaxWidth().aspectRatio(1.9f))
        Row(
            Modifier.padding(start = 10.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                BasicText(sighting.sticker.en, style = TpType.english(14.sp).copy(color = Tp.ink))
                BasicText(meta, style = TpText.caption.copy(fontSize = 11.sp))
            }
            // The photo button opens the entry on its own, while taps elsewhere on the card fall
            // through to onSpeak.
            TpIconButton(
                TpIcons.Photo,
                "看这张照片",
                onOpen,
                Modifier.testTag("seenPhoto-${sighting.entryId}"),
            )
        }
    }
}
