/*
 * Renders a speaker button and a block of tappable English words, both of which start and stop
 * spoken playback through PlaybackFocus. Each component makes plain Any objects as playback
 * identities and compares them with the source of the value collected from PlaybackFocus.current
 * to decide what is playing. On dispose, each component stops its own sources. SpeakerAction picks
 * a loading, animated, or static look from its flags. HintWords finds words with hintWords, links
 * each one to services.speakWord, and draws dashed underlines with wordUnderlines from the last
 * text layout.
 */
package com.aldavia.app.speaking

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.unit.dp
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType
import com.aldavia.media.PlaybackFocus
import kotlinx.coroutines.launch

/**
 * onClick receives the identity object, and the button counts as playing only while the collected
 * playback's source equals that object.
 */
@Composable
fun SpeakerAction(
    playbackSource: Any? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    failed: Boolean = false,
    label: String? = null,
    onClick: (Any) -> Unit
) {
    // Without a playbackSource, a fresh Any is remembered, so each button keeps its own identity
    // across recompositions and compares by reference.
    val source = playbackSource ?: remember { Any() }
    // A null value means nothing is playing, so playing is false.
    val playback = PlaybackFocus.current.collectAsState().value
    val playing = playback?.source == source
    val animated = rememberRecordingMotion()
    // This effect is keyed on source, so stopSource runs for the old identity when the source
    // changes or the button leaves composition.
    DisposableEffect(source) {
        onDispose { PlaybackFocus.stopSource(source) }
    }
    // Number of lit sound-wave arcs; all arcs are lit when not animating.
    val playingFrame = if (playing && animated) {
        // The value runs linearly from 0 to 3 over 900 ms, and toInt floors it: frame 0 for the
        // first 300 ms, then 1, then 2. Arcs with i <= frame are lit, so 1, 2, then 3 arcs light
        // up in turn.
        rememberInfiniteTransition("speakerWaves").animateFloat(
            initialValue = 0f,
            targetValue = 3f,
            animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
            label = "wavePhase"
        ).value.toInt()
    } else 3
    Row(
        Modifier
            .height(TpSpace.touch)
            .clip(TpShape.button)
            .clickable(enabled, role = Role.Button) {
                // Tapping toggles: if this source holds playback focus it is stopped, otherwise
                // the source is handed to onClick.
                if (playing) PlaybackFocus.stopSource(source) else onClick(source)
            }
            .semantics(mergeDescendants = false) {
                // When a label is given, no contentDescription is set here.
                if (label == null) contentDescription = if (playing) "停止朗读" else "朗读"
                // The checks run in a fixed priority: failure, then loading, then not playing. A
                // loading, playing, labelled button gets the loading variant that says tapping
                // stops it.
                stateDescription = if (failed) "播放失败"
                else if (loading) if (playing && label != null) "加载中，点击停止" else "加载中"
                else if (!playing) "未播放"
                else if (label != null) "朗读中，点击停止"
                else if (animated) "声波循环"
                else "静态播放中"
            },
        Arrangement.Start,
        Alignment.CenterVertically
    ) {
        // Loading is checked first, so a source that is loading and playing at once shows the
        // spinner, not the waves.
        Box(Modifier.size(TpSpace.touch), contentAlignment = Alignment.Center) {
            when {
                loading -> {
                    TpIcon(TpIcons.Speaker, null, tint = Tp.soft)
                    // The spinner turns a full circle every 900 ms. When animated is false, the
                    // arc stays at 0 degrees.
                    val spin = rememberInfiniteTransition(label = "speakerLoading")
                        .animateFloat(0f, 360f, infiniteRepeatable(tween(900, easing = LinearEasing)), label = "loadingRotation")
                    // A 270-degree sweep leaves a gap in the circle, which makes the rotation
                    // visible.
                    Canvas(Modifier.size(32.dp)) {
                        drawArc(
                            color = Tp.soft,
                            startAngle = if (animated) spin.value else 0f,
                            sweepAngle = 270f,
                            useCenter = false,
                            style = Stroke(width = 1.dp.toPx())
                        )
                    }
                }
                // Every coordinate is a fraction of the canvas size, so the glyph scales with
                // TpSpace.icon.
                playing && animated -> Canvas(Modifier.size(TpSpace.icon).testTag("speaker-playing")) {
                    val stroke = Stroke(width = 1.8.dp.toPx())
                    // The body spans x 0.10 to 0.25 at heights 0.38 to 0.62, and the cone flares
                    // to x 0.43, spanning 0.20 to 0.80.
                    drawPath(Path().apply {
                        moveTo(size.width * 0.1f, size.height * 0.38f)
                        lineTo(size.width * 0.25f, size.height * 0.38f)
                        lineTo(size.width * 0.43f, size.height * 0.20f)
                        lineTo(size.width * 0.43f, size.height * 0.80f)
                        lineTo(size.width * 0.25f, size.height * 0.62f)
                        lineTo(size.width * 0.10f, size.height * 0.62f)
                        close()
                    }, Tp.brand, style = stroke)
                    for (i in 0..2) {
                        // Radii are 0.19, 0.31 and 0.43 of the width, centred at (0.48w, h/2).
                        // Each arc sweeps from -50 to +50 degrees, opening to the right.
                        val radius = size.width * (0.19f + i * 0.12f)
                        drawArc(
                            color = if (i <= playingFrame) Tp.brand else Tp.line,
                            startAngle = -50f,
                            sweepAngle = 100f,
                            useCenter = false,
                            topLeft = Offset(size.width * 0.48f - radius, size.height / 2f - radius),
                            size = Size(radius * 2, radius * 2),
                            style = stroke
                        )
                    }
                }
                else -> TpIcon(
                    TpIcons.Speaker,
                    tint = when {
                        // This branch covers not loading and not animated playing. Tint priority
                        // is disabled, then failed, then playing; static playback therefore shows
                        // Tp.brand.
                        !enabled -> Tp.soft
                        failed -> Tp.bad
                        playing -> Tp.brand
                        else -> Tp.ink
                    }
                )
            }
        }
        // The label sits after the icon inside the same clickable row.
        label?.let { SpeakText(it, 13) }
    }
}

// Draws a dashed underline under each range, one segment per text line the range spans.
fun DrawScope.wordUnderlines(layout: TextLayoutResult, ranges: List<IntRange>) {
    // Boxes that share a top lie on one text line; their minimum left and maximum right give each
    // segment. Each line sits 1 dp above the box bottom, dashed 2 dp on and 3 dp off. An empty
    // range draws nothing.
    ranges.forEach { range ->
        range.map { layout.getBoundingBox(it) }.groupBy { it.top }.values.forEach { boxes ->
            drawLine(
                color = Tp.soft.copy(alpha = 0.55f),
                start = Offset(boxes.minOf { it.left }, boxes.first().bottom - 1.dp.toPx()),
                end = Offset(boxes.maxOf { it.right }, boxes.first().bottom - 1.dp.toPx()),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(2.dp.toPx(), 3.dp.toPx()))
            )
        }
    }
}

/**
 * A word is a run of ASCII letters, optionally joined by straight or curly apostrophes to more
 * letters. For example, "don't stop" gives "don't" and "stop", and "dogs'" gives "dogs". Digits
 * and accented letters split words.
 */
fun hintWords(text: String): List<MatchResult> = Regex("[A-Za-z]+(?:['’][A-Za-z]+)*").findAll(text).toList()

@Composable
fun HintWords(text: String) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val matches = remember(text) { hintWords(text) }
    // There is one fresh identity per match, keyed on text. New text brings new sources, so the
    // effect below stops every old word.
    val sources = remember(text) { matches.map { Any() } }
    val playback by PlaybackFocus.current.collectAsState()
    // This stays null until the first onTextLayout, so no underlines are drawn before the first
    // layout.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    DisposableEffect(sources) {
        onDispose { sources.forEach(PlaybackFocus::stopSource) }
    }
    // The string is rebuilt on each recomposition, so a change in playback recolors the playing
    // word.
    val annotated = buildAnnotatedString {
        append(text)
        matches.forEachIndexed { index, match ->
            val color = if (playback?.source == sources[index]) Tp.brand else Tp.ink
            // addLink takes an exclusive end while IntRange is inclusive, hence last + 1. The tag
            // embeds the start offset.
            addLink(
                LinkAnnotation.Clickable(
                    tag = "hint-word-${match.range.first}",
                    styles = TextLinkStyles(SpanStyle(color)),
                    linkInteractionListener = remember(scope, services, match, sources, index) {
                        LinkInteractionListener {
                            // The launch runs in the composition scope. Passing sources[index]
                            // lets the color and state description recognise this word as playing.
                            scope.launch { services.speakWord(match.value, sources[index]) }
                        }
                    }
                ),
                match.range.first,
                match.range.last + 1
            )
        }
    }
    BasicText(
        annotated,
        Modifier
            .fillMaxWidth()
            .testTag("hint-words")
            .semantics {
                // The description reports reading while any word's source matches the current
                // playback.
                stateDescription = if (sources.any { it == playback?.source }) "单词正在朗读" else "未播放"
            }
            .drawBehind { layout?.let { wordUnderlines(it, matches.map { match -> match.range }) } },
        TpType.serif(TpFontSize.size20).copy(color = Tp.ink, lineHeight = TpFontSize.size30),
        onTextLayout = { layout = it }
    )
}
