/*
 * Builds the Compose pieces of a spoken-practice chat screen: the user's and partner's message
 * bubbles, pronunciation colouring with per-phoneme detail, a quota ring, a star rating, a word
 * lookup card and the dialog wrapper they open in. PronunciationMarks is the core renderer: it
 * maps scored words onto character ranges of the sentence, turns them into coloured links and
 * underline or zigzag drawing, and UserBubble and the natural-phrasing card both reuse it. Taps
 * flow outward only through callbacks such as onWord, onReadWord and onListen, so the caller owns
 * navigation, audio and network. Each popup (quota detail, phoneme sheet, lookup card) goes
 * through SpeakingDialog, which keeps the caller's density inside the dialog window.
 */
package com.aldavia.app.speaking

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpPill
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.PronunciationBand
import com.aldavia.domain.QuotaPercent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.drawscope.DrawScope
import com.aldavia.designsystem.TpText
import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpType
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WordScore
import kotlin.text.Regex
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Path
import com.aldavia.domain.PhonemeTips
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.onLongClick
import com.aldavia.domain.ShouldScore
import com.aldavia.network.NaturalResult
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.text.LinkInteractionListener
import com.aldavia.designsystem.TpFonts
import com.aldavia.designsystem.TpIcon
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.style.TextDecoration
import com.aldavia.network.SpeakApi
import com.aldavia.persistence.LookupCache
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.aldavia.domain.WORD_ACCENT
import com.aldavia.domain.WordGloss
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.unit.Density

/**
 * Body text helper: sizes from 20 upward switch to semibold, and line height is always 1.45 times
 * the font size, so the default 16 gives 23.2sp.
 */
@Composable fun SpeakText(text: String, size: Int = 16, color: Color = Tp.ink, modifier: Modifier = Modifier) {
    val weight = if (size >= 20) FontWeight.SemiBold else FontWeight.Normal
    BasicText(text, style = TextStyle(color, size.sp, weight, lineHeight = (size * 1.45).sp), modifier = modifier)
}

/**
 * Chooses a widget by the label string itself, so these exact labels get a pill, an icon-only back
 * button or a labelled keyboard action, and any other label falls back to a compact TpButton.
 */
@Composable fun ActionText(text: String, onClick: () -> Unit) {
    when (text) {
        "翻译" -> TpPill(text, onClick = onClick)
        "‹ 返回" -> TpIconButton(TpIcons.Back, "返回", onClick)
        "打字", "收起键盘" -> LabeledSpeakingAction(TpIcons.Keyboard, text, onClick)
        else -> TpButton(text, onClick, Modifier, horizontalPadding = TpSpace.small)
    }
}

/**
 * Maps a score to a colour through PronunciationBand, so the band thresholds live in one domain
 * place and the sentence line, word links and phoneme chips all agree.
 */
private fun band(score: Int) = when (PronunciationBand.of(score)) {
    PronunciationBand.GOOD -> Tp.ok
    PronunciationBand.FAIR -> Tp.warn
    PronunciationBand.POOR -> Tp.bad
}

/**
 * Small tappable ring showing the remaining speaking quota as a percentage; null means the quota
 * is not known yet and a tap opens a dialog stating the same figure.
 */
@Composable
fun QuotaRing(percent: Int?, modifier: Modifier = Modifier) {
    percent?.let(QuotaPercent::fromServer)
    val quotaDialog = remember { mutableStateOf(false) }
    // Colour steps: 45 gives ok, 20 gives warn, 5 gives bad, and null gives the soft colour.
    val ringColor = when {
        percent == null -> Tp.soft
        percent >= 30 -> Tp.ok
        percent >= 10 -> Tp.warn
        else -> Tp.bad
    }
    // Each percent is 3.6 degrees, so 50 animates toward 180 degrees over 350 ms; null targets 0.
    val sweep = animateFloatAsState(
        targetValue = ((percent ?: 0) * 3.6f),
        animationSpec = tween(durationMillis = 350),
        label = "quotaRemaining",
    )
    // The clickable box has the touch-target size while the drawn ring uses the smaller icon size,
    // so the hit area is larger than the visible ring.
    Box(
        modifier
            .size(TpSpace.touch)
            .clip(TpShape.button)
            .clickable(role = Role.Button) { quotaDialog.value = true }
            .semantics(mergeDescendants = false) {
                // The spoken description uses the same wording as the dialog, so screen-reader
                // users get the figure without opening it.
                contentDescription = if (percent == null) "口语额度未知" else "剩余口语额度 $percent%"
            },
        contentAlignment = Alignment.Center,
    ) {
        Canvas(
            Modifier
                .size(TpSpace.icon)
                .testTag("quota-ring")
                .padding(3.dp),
        ) {
            // Full grey track from 0 to 360 degrees, drawn every time so an empty or unknown quota
            // still shows a ring.
            drawArc(Tp.line, 0f, 360f, false, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
            // At 0 or null the coloured arc is skipped entirely, because a round cap on a zero
            // sweep could still paint a dot.
            if ((percent ?: 0) > 0) {
                // Starts at -90 degrees, the top of the circle, and sweeps clockwise by the
                // animated angle.
                drawArc(ringColor, -90f, sweep.value, false, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
            }
        }
    }
    // The dialog is tied to local remembered state, so it closes on either the button or a dismiss
    // request.
    if (quotaDialog.value) {
        SpeakingDialog(
            onDismiss = { quotaDialog.value = false },
        ) {
            SpeakText(if (percent == null) "口语额度未知" else "剩余口语额度 $percent%")
            ActionText("我知道了") { quotaDialog.value = false }
        }
    }
}

// Track ring (tinted when the quota is used up) plus a rounded progress arc drawn counter-clockwise from the top.
private fun DrawScope.drawQuotaRing(percent: Int?, progressColor: Color, progressState: State<Float>) {
    drawArc(
        color = if (percent == 0) Tp.bad.copy(alpha = 0.25f) else Tp.line,
        startAngle = -90f,
        sweepAngle = 360f,
        useCenter = false,
        style = Stroke(width = 2.dp.toPx()),
    )
    drawArc(
        color = progressColor,
        startAngle = -90f,
        sweepAngle = -progressState.value,
        useCenter = false,
        style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round),
    )
}

@Composable
private fun quotaRingContent(percent: Int?, quotaState: MutableState<Boolean>) {
    Column(
        modifier = Modifier
            .background(Tp.paper, TpShape.card)
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.regular),
    ) {
        BasicText("今日口语额度", style = TpText.cardTitle)
        BasicText(if (percent == null) "口语额度未知" else "剩余 $percent%", style = TpText.body)
        TpButton("知道了", { quotaState.value = false }, secondary = true)
    }
}

private const val PHONEME_HINT_SEEN_KEY = "phoneme_hint_seen"

/**
 * Shows a sentence whose words are coloured and linked by their pronunciation score,
 * plus the phoneme hint and the overall score line.
 */
@Composable
fun PronunciationMarks(
    text: String,
    score: SentenceScore?,
    pending: Boolean = false,
    shouldScore: Boolean = true,
    bad: String? = null,
    onWord: (WordScore) -> Unit = {},
    highlights: List<String> = emptyList(),
    onReadWord: ((String) -> Unit)? = null,
    enabled: Boolean = true,
    showFeedback: Boolean = true,
) {
    // Holds the latest text layout from onTextLayout; the draw pass needs it to turn character
    // indices into on-screen boxes, and it is null until the first layout.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Finds each scored word in the text, searching onward from the previous match.
    val ranges = remember(text, score) {
        // Each entry is a start index, an exclusive end index and the word's score.
        val out = mutableListOf<Triple<Int, Int, WordScore>>()
        var from = 0
        (score?.words ?: emptyList()).forEach { word ->
            val match = Regex("(?i)(?<![a-z'])${Regex.escape(word.word)}(?![a-z'])").find(text, from)
            // A word absent from the text is skipped and does not move the search start, so later
            // words can still be found.
            if (match != null) {
                out += Triple(match.range.first, match.range.last + 1, word)
                from = match.range.last + 1
            }
        }
        out
    }

    // Hint matches are recomputed only when the text changes; the links and the underline drawing
    // share them.
    val hintRanges = remember(text) { hintWords(text) }
    val context = LocalContext.current
    // Unlike the remembered values above, this preferences file is fetched on every recomposition.
    val prefs = context.getSharedPreferences("speaking_ui", Context.MODE_PRIVATE)
    var phonemeHintShown by remember { mutableStateOf(false) }
    // The phoneme hint is shown only the first time scored words appear.
    LaunchedEffect(score, shouldScore, showFeedback) {
        // The preference is written as soon as the hint is first shown, so later bubbles never
        // show it again; the instance that triggered it keeps the flag only in its own remembered
        // state.
        if (showFeedback && shouldScore && ranges.isNotEmpty() && !prefs.getBoolean(PHONEME_HINT_SEEN_KEY, false)) {
            phonemeHintShown = true
            prefs.edit().putBoolean(PHONEME_HINT_SEEN_KEY, true).apply()
        }
    }

    val annotated = buildAnnotatedString {
        // Styles and links are layered on top of the plain text, so the visible characters always
        // match text and the indices from ranges stay valid.
        append(text)
        // Only the first occurrence of each highlight string is bolded, and a string that is
        // absent is ignored.
        highlights.forEach { item ->
            val start = text.indexOf(item)
            if (start >= 0) addStyle(SpanStyle(fontWeight = FontWeight.Bold, background = Tp.brandSoft), start, start + item.length)
        }
        if (shouldScore) {
            // Score colour and links are applied only when the sentence is scoreable, so unscored
            // text stays plain ink.
            ranges.forEach { (start, end, word) ->
                val color = band(word.score)
                addStyle(SpanStyle(color = color), start, end)
                // The link tag carries the start index, which keeps tags distinct when the same
                // word occurs twice.
                if (enabled) addLink(
                    LinkAnnotation.Clickable("word-$start", TextLinkStyles(SpanStyle(color = color))) { onWord(word) },
                    start,
                    end,
                )
            }
        }
        // Readable-word links are added only when a read callback exists and the marks are
        // enabled.
        if (enabled && onReadWord != null) {
            hintRanges.forEach { match ->
                val start = match.range.first
                val end = match.range.last + 1
                // Words that already carry a score link are not made readable again.
                if (shouldScore && ranges.any { (wordStart, wordEnd) -> start < wordEnd && match.range.last >= wordStart }) return@forEach
                // The link style is an empty SpanStyle, so these words look unchanged; the
                // underline drawn in drawMarks is what marks them as tappable.
                addLink(
                    LinkAnnotation.Clickable("read-$start", TextLinkStyles(SpanStyle())) { onReadWord(match.value) },
                    start,
                    end,
                )
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(TpMeasure.tight)) {
        // drawBehind reads layout, so the marks are painted under the glyphs once a layout is
        // available; before the first layout nothing is drawn.
        BasicText(
            text = annotated,
            modifier = Modifier.fillMaxWidth().drawBehind { drawMarks(bad, text, onReadWord, hintRanges, shouldScore, ranges, layout) },
            onTextLayout = { layout = it },
            style = TpType.serif(TpFontSize.size20).copy(color = Tp.ink, lineHeight = TpFontSize.size30),
        )
        // Repeats the same conditions as the effect so the hint hides again if scoring or feedback
        // is switched off later.
        if (showFeedback && phonemeHintShown && shouldScore && ranges.isNotEmpty()) {
            BasicText("点彩色单词，看音素评分", style = TpText.caption)
        }
        // A finished score wins over the pending state; with neither, no score line is shown.
        if (shouldScore && showFeedback) {
            if (score != null) {
                SpeakText("发音 ${score.overall} 分", 13, band(score.overall))
            } else if (pending) {
                SpeakText("正在评分…", 13, Tp.soft)
            }
        }
    }
}

private fun pronunciationMarksLayoutResult(state: MutableState<TextLayoutResult?>) = state.value

private fun pronunciationMarksFlag(state: MutableState<Boolean>) = state.value

private fun setPronunciationMarksFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun onPronunciationMarkClick(
    onPhonemePracticeRequest: (String) -> Unit,
    result: MatchResult,
    annotation: LinkAnnotation,
) {
    onPhonemePracticeRequest(result.value)
}

/**
 * Paints two kinds of marks under the text: underlines for readable or scored words, then a
 * warning zigzag under the word given as word.
 */
private fun DrawScope.drawMarks(
    word: String?,
    text: String,
    onPhonemePracticeRequest: ((String) -> Unit)?,
    phonemeMarks: List<MatchResult>,
    underlineWords: Boolean,
    words: List<Triple<Int, Int, Any?>>,
    drawLayout: TextLayoutResult?,
) {
    val drawScope = this
    // Only the first occurrence of a non-blank word is marked; -1 means no zigzag.
    val start = word?.takeIf { it.isNotBlank() }?.let { text.indexOf(it) } ?: -1
    val layout = drawLayout
    if (layout != null) {
        // When a read callback exists the hint words are underlined; otherwise, if scoring is on,
        // the scored word ranges are, never both.
        if (onPhonemePracticeRequest != null) {
            wordUnderlines(
                layout,
                phonemeMarks.map { it.range },
            )
        } else if (underlineWords) {
            wordUnderlines(
                layout,
                words.map { (start, end) -> start until end },
            )
        }
    }
    if (start >= 0 && layout != null) {
        val path = Path()
        // Not-null is guaranteed here because start is only non-negative when word was non-blank
        // and found; the end is clamped to the text length.
        val wordEnd = (start + word!!.length).coerceAtMost(text.length)
        // The zigzag is built one character at a time from each glyph's bounding box, so it
        // follows line wraps.
        for (index in start until wordEnd) {
            val box = layout.getBoundingBox(index)
            var x = box.left
            // 在单词下方画锯齿形波浪线
            path.moveTo(x, box.bottom)
            var up = true
            // Steps right by the outline width, alternating above and below the baseline by the
            // hairline width; with a 10px box and 3px steps the points land at x 3, 6, 9 and 10,
            // going below, above, below, above the bottom edge.
            while (x < box.right) {
                x = (x + with(drawScope) { TpMeasure.strongOutline.toPx() }).coerceAtMost(box.right)
                val phase = with(drawScope) { TpSpace.hairline.toPx() }
                path.lineTo(x, box.bottom + if (up) phase else -phase)
                up = !up
            }
        }
        // All character segments are collected into one path and stroked once.
        drawScope.drawPath(
            path = path,
            color = Tp.warn,
            style = Stroke(width = with(drawScope) { TpSpace.hairline.toPx() }),
        )
    }
}

/**
 * Detail popup for one scored word: its overall score, a chip per phoneme, and for a weak sound a
 * tip with listen and retry actions.
 */
@Composable
fun PhonemeSheet(
    word: WordScore,
    onDismiss: () -> Unit,
    onListen: (Any) -> Unit,
    onRetry: () -> Unit,
) {
    SpeakingDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = TpMeasure.sheetMax)
                .background(
                    color = Tp.paper,
                    shape = RoundedCornerShape(TpSpace.section),
                )
                .verticalScroll(rememberScrollState())
                .padding(TpSpace.page)
                .testTag("phoneme-sheet"),
            verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
        ) {
            SpeakText(
                text = "${word.word} · ${word.score} 分",
                size = 24,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalArrangement = Arrangement.spacedBy(TpSpace.small),
            ) {
                // Each chip is coloured by its own score band; a non-zero pherr gets a thicker red
                // border and an extra "needs practice" phrase in its spoken description.
                word.phones.forEach { phone ->
                    SpeakText(
                        text = "/${phone.phone}/ ${phone.score}",
                        size = 16,
                        color = band(phone.score),
                        modifier = Modifier
                            .border(
                                width = if (phone.pherr != 0) TpMeasure.strongOutline else TpSpace.hairline,
                                color = if (phone.pherr != 0) Tp.bad else Tp.line,
                                shape = RoundedCornerShape(TpSpace.page),
                            )
                            .background(
                                color = Tp.card,
                                shape = RoundedCornerShape(TpSpace.page),
                            )
                            .padding(horizontal = TpSpace.compact, vertical = TpSpace.small)
                            .semantics {
                                contentDescription =
                                    "音素 ${phone.phone}，${phone.score} 分" +
                                    if (phone.pherr != 0) "，需要练习" else ""
                            },
                    )
                }
            }
            // The lowest-scoring phoneme is picked; with scores 92, 71 and 85 it is the 71 one,
            // and because that is under 80 the tip block appears. An empty phone list gives null
            // and skips it.
            val wrong = word.phones.minByOrNull { it.score }
            if (wrong != null && wrong.score < 80) {
                // Without a tip entry for that phoneme, a generic sentence is shown with no
                // letters or symbol.
                val tip = PhonemeTips.tips[wrong.phone]
                SpeakText(
                    text = if (tip == null) {
                        "这个音不太准"
                    } else {
                        "${wrong.letters.orEmpty()} /${wrong.phone}/ 这个音不太准"
                    },
                    size = 17,
                )
                if (tip != null) {
                    SpeakText(tip, size = 16, color = Tp.soft)
                }
                SpeakerAction(onClick = onListen)
                ActionText("再读一次", onRetry)
            }
            // An empty phone list means only the word total came back, which is stated instead of
            // showing an empty row.
            if (word.phones.isEmpty()) {
                SpeakText("这次只有单词总分", size = 14, color = Tp.soft)
            }
            ActionText("关闭", onDismiss)
        }
    }
}

/**
 * The learner's own message: pronunciation marks, a long-press menu, and an optional "more
 * natural" rewrite fetched on demand or automatically.
 */
@Composable
fun UserBubble(
    text: String,
    score: SentenceScore? = null,
    pending: Boolean = false,
    shouldScore: Boolean = ShouldScore.accepts(text),
    natural: NaturalResult? = null,
    naturalWaiting: Boolean = false,
    autoNatural: Boolean = false,
    onNatural: suspend () -> NaturalResult,
    onNaturalWord: (String) -> Unit,
    onNaturalPlay: (String, Any) -> Unit,
    onWord: (WordScore) -> Unit = {},
    onRecall: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null,
) {
    // Re-keyed on text and natural, so a new message or a new value from the caller replaces any
    // locally fetched result.
    var result by remember(text, natural) { mutableStateOf(natural) }
    var loading by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf(false) }
    var sending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val canRecallOrDelete = onRecall != null || onDelete != null
    // Ignores calls while a request is running, so repeated taps start only one fetch.
    fun request() {
        if (loading) return
        failed = false
        loading = true
        scope.launch {
            // Any failure in onNatural becomes null, which turns into the retry prompt below
            // rather than an exception.
            val next = runCatching { onNatural() }.getOrElse { null }
            result = next
            failed = next == null
            loading = false
        }
    }
    // Auto-fetches once per text when autoNatural is on and no result exists yet.
    LaunchedEffect(text, autoNatural) {
        if (autoNatural && result == null) {
            request()
        }
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
        horizontalAlignment = Alignment.End,
    ) {
        Box(
            Modifier
                .fillMaxWidth(.94f)
                .background(Tp.mine, TpShape.userBubble)
                .messageLongPress({ if (canRecallOrDelete) sending = true })
                .semantics(mergeDescendants = false) {
                    if (canRecallOrDelete) {
                        // Gives accessibility services the same long-press action, returning true
                        // to report it handled.
                        onLongClick("消息操作") {
                            sending = true
                            true
                        }
                    }
                },
        ) {
            Box(
                Modifier.padding(TpSpace.regular),
                contentAlignment = Alignment.TopStart,
            ) {
                // result?.bad carries the phrase to mark with the warning zigzag inside this
                // message.
                PronunciationMarks(text, score, pending, shouldScore, result?.bad, onWord)
            }
            if (sending) {
                MessageMenu(onRecall, onDelete, onDismiss = { sending = false })
            }
        }
        // The waiting line shows during a local fetch or while the caller says one is in flight
        // and nothing has arrived.
        if (loading || (naturalWaiting && result == null)) {
            SpeakText("正在想更自然的说法…", 14, Tp.soft)
        }
        if (failed) {
            ActionText("暂时没拿到，点一下重试") { request() }
        }
        result?.let { current ->
            val better = current.better
            // The rewrite card appears only when the result reports a change and has non-blank
            // text; any other result shows the already-natural line.
            if (current.changed && !better.isNullOrBlank()) {
                Column(
                    Modifier.fillMaxWidth(.94f).background(Tp.paper, TpShape.cardSmall)
                        .padding(TpSpace.compact)
                        .testTag("natural-card"),
                    verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                    horizontalAlignment = Alignment.Start,
                ) {
                    SpeakText("更自然", 13, Tp.soft)
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // The rewrite reuses the mark renderer with scoring and feedback off,
                            // so its words are underlined and readable but never coloured by
                            // score.
                            PronunciationMarks(
                                better,
                                score = null,
                                shouldScore = false,
                                onReadWord = onNaturalWord,
                                showFeedback = false,
                            )
                        }
                        SpeakerAction(onClick = { source -> onNaturalPlay(better, source) })
                    }
                }
            } else {
                SpeakText("这句已经很自然了", 14, Tp.ok)
            }
        }
    }
}

// Draws a partner's speech bubble with tappable words, an optional translation line and action buttons.
@Composable
fun PartnerBubble(
    text: String,
    translation: String? = null,
    onReplay: (Any) -> Unit,
    onTranslate: () -> Unit,
    onWord: (String) -> Unit,
    playbackSource: Any? = null,
    onHint: (() -> Unit)? = null
) {
    // 整句里抽出英文单词区间，供词典点击与单词下划线共用。
    val wordMatches = remember(text) {
        // English words, including inner apostrophes or hyphens such as "don't" or "well-known";
        // the same matches serve lookup links and underlines.
        Regex("[A-Za-z]+(?:['’-][A-Za-z]+)*").findAll(text).toList()
    }
    // Keyed on text so a new message drops the old layout instead of drawing underlines at stale
    // positions.
    val layout = remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    val annotated = buildAnnotatedString {
        append(text)
        wordMatches.forEach { match ->
            val link = LinkAnnotation.Clickable(
                tag = "lookup-${match.range.first}",
                styles = TextLinkStyles(SpanStyle(color = Tp.ink)),
                linkInteractionListener = remember(onWord, match) {
                    LinkInteractionListener {
                        // Sends the matched surface text, with its original case, to the lookup
                        // callback.
                        onWord(match.value)
                    }
                }
            )
            addLink(link, match.range.first, match.range.last + 1)
        }
    }
    // The lambda reads layout.value at draw time, so a new layout only triggers a redraw and the
    // lambda itself is not rebuilt.
    val drawUnderlines: (DrawScope.() -> Unit) = remember(layout, wordMatches) {
        {
            layout.value?.let { result ->
                wordUnderlines(
                    layout = result,
                    ranges = wordMatches.map { match -> match.range }
                )
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .background(Tp.card, TpShape.aiBubble)
            .padding(TpSpace.regular),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.tight)
    ) {
        BasicText(
            text = annotated,
            modifier = Modifier.drawBehind(drawUnderlines),
            style = TextStyle(
                color = Tp.ink,
                fontSize = TpFontSize.size20,
                fontFamily = TpFonts.lora,
                lineHeight = TpFontSize.size30
            ),
            onTextLayout = remember(layout) { { result -> layout.value = result } }
        )
        // The translation line appears only once the caller supplies one.
        if (translation != null) SpeakText(translation, 16, Tp.soft)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SpeakerAction(playbackSource, onClick = onReplay)
            ActionText("翻译", onTranslate)
            // The spacer pushes the hint button to the far end of the row.
            Spacer(Modifier.weight(1f))
            // The hint button is a full touch-target-sized pill that exists only when onHint is
            // given.
            if (onHint != null) {
                Row(
                    modifier = Modifier
                        .heightIn(min = TpSpace.touch)
                        .widthIn(min = TpSpace.touch)
                        .clip(TpShape.pill)
                        .clickable(role = Role.Button, onClick = onHint)
                        .padding(horizontal = TpSpace.tiny)
                        .testTag("message-hint"),
                    horizontalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TpIcon(TpIcons.Hint, modifier = Modifier.size(TpSpace.page))
                    BasicText("提示", style = TpText.caption)
                }
            }
        }
    }
}

@Composable
fun StarRating(stars: Int, reason: String) {
    // Values outside 0 to 3 throw IllegalArgumentException during composition.
    require(stars in 0..3)
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(TpMeasure.tight),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.semantics { contentDescription = "$stars 颗星" },
        ) {
            // Always three icons; stars 2 gives filled, filled, empty.
            repeat(3) { i ->
                TpIcon(
                    if (i < stars) TpIcons.StarFilled else TpIcons.Star,
                    label = null,
                    modifier = Modifier.size(TpSpace.large),
                )
            }
        }
        SpeakText(
            reason,
            size = 14, color = Tp.soft,
        )
    }
}

/** 查词卡片内容：词头、音标/词性/释义，或查询中/失败提示，加朗读与关闭。 */
@Composable
fun lookupCardContent(
    word: String,
    gloss: WordGloss?,
    state: LookupState,
    onSource: (String, Any) -> Unit,
    onClose: () -> Unit,
) {
    // The card scrolls inside a capped height, so long glosses do not push the close button off
    // screen.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = TpMeasure.lookupMax)
            .background(Tp.paper, RoundedCornerShape(TpSpace.section))
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page).testTag("lookup-card"),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.inset),
    ) {
        SpeakText(word, size = 24)
        // Order of cases: a gloss wins, then failure (a countdown while retryAfter is positive,
        // else a retry action), then a loading line while enabled; otherwise only the word is
        // shown.
        if (gloss != null) {
            // 空白音标不显示
            val ipa = gloss.ipa(WORD_ACCENT).takeIf { it.isNotBlank() }
            ipa?.let { SpeakText(it, size = 16, color = Tp.soft) }
            SpeakText(gloss.pos, size = 14, color = Tp.soft)
            SpeakText(gloss.zh, size = 18)
        } else if (state.failed) {
            // 冷却中显示剩余秒数
            if (state.retryAfter > 0) {
                SpeakText("查询频繁，${state.retryAfter}秒后重试", size = 14, color = Tp.soft)
            } else {
                ActionText("没查到，点一下重试", onClick = state::retry)
            }
        } else if (state.enabled) {
            SpeakText("查询中…", size = 16, color = Tp.soft)
        }
        // Listen and close stay visible in every state.
        SpeakerAction { source -> onSource(word, source) }
        ActionText("关闭", onClick = onClose)
    }
}

/** 查词卡片：查询 [word] 并在对话框里显示 [lookupCardContent]。 */
@Composable
fun LookupCard(
    word: String,
    api: SpeakApi,
    cache: LookupCache,
    onDismiss: () -> Unit,
    onListen: (String, Any?) -> Unit,
) {
    // The lookup state is obtained from word, api and cache, and its result feeds the gloss slot.
    val state = rememberLookup(word, api, cache)
    SpeakingDialog(onDismiss) { lookupCardContent(word, state.result, state, onListen, onDismiss) }
}

/**
 * 会话层对话框：沿用外层的 [LocalDensity]。[bottomSheet] 为 true 时不用平台默认宽度，
 * 内容贴底，点空白处关闭。
 */
@Composable
fun SpeakingDialog(
    onDismiss: () -> Unit,
    bottomSheet: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Captured outside the dialog because a dialog opens its own window, and re-providing it keeps
    // sizes consistent with the screen underneath.
    val density = LocalDensity.current
    if (!bottomSheet) {
        // Standard dialog: platform default width and the platform's own dismissal.
        Dialog(onDismissRequest = onDismiss) {
            CompositionLocalProvider(LocalDensity provides density, content)
        }
    } else {
        Dialog(
            onDismissRequest = onDismiss,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            CompositionLocalProvider(LocalDensity provides density) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    content()
                }
            }
        }
    }
}

/**
 * Icon over a caption with at least the touch-target size, used for the keyboard actions.
 */
@Composable
fun LabeledSpeakingAction(icon: ImageVector, text: String, onClick: () -> Unit) {
    Column(
        Modifier
            .sizeIn(minWidth = TpSpace.touch, minHeight = TpSpace.touch)
            .clip(TpShape.button)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = text }
            .padding(horizontal = TpSpace.small, vertical = TpSpace.tiny),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TpIcon(icon)
        BasicText(text, style = TpText.caption)
    }
}

// Consumes touch presses that land on the panel.
private val speakingDialogPointerHandler: suspend PointerInputScope.() -> Unit = {
    awaitPointerEventScope {
        while (true) {
            val event = awaitPointerEvent()
            for (change in event.changes) {
                if (change.type == PointerType.Touch && change.pressed) change.consume()
            }
        }
    }
}

// Bottom-aligned panel above a scrim that calls onScrimClick when tapped.
@Composable
private fun DialogLayer(density: Density, onScrimClick: () -> Unit, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalDensity provides density) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            val scrim = remember { MutableInteractionSource() }
            Box(
                Modifier
                    .matchParentSize()
                    .testTag("speaking-scrim")
                    .clickable(interactionSource = scrim, indication = null, onClick = onScrimClick),
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = minOf(TpMeasure.sheetMax, maxHeight * 0.85f))
                    .testTag("speaking-panel")
                    .pointerInput(Unit, speakingDialogPointerHandler),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
    }
}
