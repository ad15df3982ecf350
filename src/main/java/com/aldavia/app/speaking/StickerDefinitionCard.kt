/*
 * Shows a dictionary card for a sticker's English word in a full-screen dialog, placed beside an
 * anchor rectangle given in window pixels, with a small triangle pointing at it. The word is
 * spoken when the card opens, and speech stops when the card leaves composition, when the
 * lifecycle stops, or on dismiss. Placement is recomputed on each recomposition from two measured
 * values, the scrim's window bounds and the card column's height, so the card settles after a
 * layout pass. StickerArrow draws the triangle above or below the card, depending on which side
 * was chosen.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType
import com.aldavia.domain.Sticker
import com.aldavia.domain.WORD_ACCENT
import com.aldavia.media.PlaybackFocus
import kotlinx.coroutines.launch

@Composable
internal fun StickerDefinitionCard(
    sticker: Sticker,
    anchor: Rect,
    onDismiss: () -> Unit,
) {
    val services = LocalAppServices.current
    val lookup = rememberLookup(sticker.en, services.speaking?.api, services.lookupCache)
    // A new identity object for each sticker; it keys the effects below and is passed as the
    // playback tag to speakWord, PlaybackFocus.stopSource and SpeakerAction.
    val source = remember(sticker) { Any() }
    val scope = rememberCoroutineScope()
    val speechJob = remember { mutableStateOf<kotlinx.coroutines.Job?>(null) }
    // Cancels any running speech job before launching a new one, so repeated taps restart the word
    // instead of overlapping.
    fun play() {
        speechJob.value?.cancel()
        speechJob.value = scope.launch { services.speakWord(sticker.en, source) }
    }
    fun stop() {
        speechJob.value?.cancel()
        PlaybackFocus.stopSource(source)
        services.stopSpeech()
    }
    // Speaks once per source; the next two effects call stop() when the card is disposed and when
    // the lifecycle drops below started.
    LaunchedEffect(source) { play() }
    DisposableEffect(source) { onDispose(::stop) }
    LifecycleStartEffect(source) { onStopOrDispose { stop() } }
    val dismiss = {
        stop()
        onDismiss()
    }
    // Captured outside the Dialog and provided again inside it, so the anchor's pixel values are
    // converted with the caller's scale.
    val cardDensity = LocalDensity.current
    Dialog(
        onDismissRequest = dismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
            usePlatformInsets = false,
        ),
    ) {
        CompositionLocalProvider(LocalDensity provides cardDensity) { BoxWithConstraints(Modifier.fillMaxSize().safeDrawingPadding()) {
        val margin = 16.dp
        val gap = 8.dp
        // Because cardWidth is at most maxWidth minus both margins, the cardLeft range below is
        // never empty, which keeps coerceIn from throwing.
        val cardWidth = minOf(maxWidth - margin * 2, 320.dp)
        // rootBounds is the scrim's window position and serves as the origin for turning
        // window-space anchor values into local dp.
        var rootBounds by remember { mutableStateOf(Rect.Zero) }
        // Holds the measured height of the whole card column, arrow included. It is 0 until the
        // first layout, so the first frame always places the card below the anchor.
        var arrowHeightPx by remember { mutableIntStateOf(0) }
        val localAnchorX = with(cardDensity) { (anchor.center.x - rootBounds.left).toDp() }
        val localAnchorTop = with(cardDensity) { (anchor.top - rootBounds.top).toDp() }
        val localAnchorBottom = with(cardDensity) { (anchor.bottom - rootBounds.top).toDp() }
        val arrowHeight = with(cardDensity) { arrowHeightPx.toDp() }
        // Example: with maxWidth 400dp, cardWidth is 320dp and the allowed range is 16..64dp; an
        // anchor centre at 200dp gives 136dp, clamped to 64dp.
        val cardLeft = (localAnchorX - 64.dp)
            .coerceIn(margin, maxWidth - cardWidth - margin)
        val belowTop = localAnchorBottom + gap
        // The card flips above the anchor when its measured height would not fit below it with the
        // bottom gap.
        val showAbove = belowTop + arrowHeight > maxHeight - gap
        val cardTop = if (showAbove) localAnchorTop - arrowHeight - gap else belowTop
        // maxOf keeps the upper bound at least gap, so the range stays valid when the card is
        // taller than the space.
        val clampedTop = cardTop.coerceIn(gap, maxOf(maxHeight - arrowHeight - gap, gap))
        // The arrow's x is relative to the card; in the example it is 200 - 64 = 136dp, kept at
        // least 20dp from each card edge.
        val arrowOffset = (localAnchorX - cardLeft).coerceIn(20.dp, cardWidth - 20.dp)
        // Full-size, indication-free scrim that dismisses on tap and reports the window bounds
        // used for positioning.
        Box(
            Modifier
                .fillMaxSize()
                .onGloballyPositioned { rootBounds = it.boundsInWindow() }
                .testTag("sticker-definition-scrim")
                .semantics { contentDescription = "关闭释义" }
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = dismiss,
                ),
        )
        // The height cap leaves the margin free; the measured height feeds the flip and clamp
        // logic above.
        Column(
            Modifier
                .offset(cardLeft, clampedTop)
                .width(cardWidth)
                .heightIn(max = maxHeight - margin)
                .onGloballyPositioned { arrowHeightPx = it.size.height }
                .semantics { paneTitle = "单词释义" },
            Arrangement.Top,
            Alignment.Start,
        ) {
            // Below the anchor, the arrow comes first and points up; above it, the arrow follows
            // the card and points down.
            if (!showAbove) StickerArrow(arrowOffset, showAbove)
            // weight with fill = false lets the body shrink and scroll inside the capped column
            // without stretching when the content is short.
            Column(
                Modifier
                    .weight(1f, fill = false)
                    .shadow(12.dp, TpShape.cardLarge)
                    .background(Tp.card, TpShape.cardLarge)
                    // Swallow taps on the card so they don't reach the scrim's dismiss handler.
                    .pointerInput(Unit) { detectTapGestures(onTap = {}) }
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = TpSpace.section, vertical = TpSpace.regular)
                    .testTag("sticker-definition-card"),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                BasicText(sticker.en, Modifier.fillMaxWidth().testTag("sticker-definition-word"), TpType.serif(30.sp, true).copy(color = Tp.ink, lineHeight = 39.sp))
                // Blank IPA or part of speech counts as absent, so the joined line never shows a
                // dangling separator.
                val ipa = lookup.result?.ipa(WORD_ACCENT)?.takeIf { it.isNotBlank() }
                val pos = lookup.result?.pos?.takeIf { it.isNotBlank() }
                val metadata = listOfNotNull(ipa, pos).joinToString(" · ")
                // Shown while a lookup is pending or failed, or when the result has some metadata.
                // It is hidden when the result has neither IPA nor part of speech.
                if (lookup.enabled && (lookup.result == null || metadata.isNotBlank())) {
                    Box(
                        Modifier.fillMaxWidth().heightIn(min = 32.dp).testTag("sticker-definition-metadata"),
                        Alignment.CenterStart,
                    ) {
                        // Shows the result first. On failure it shows a rate-limit countdown when
                        // retryAfter is positive, otherwise a tappable retry. A grey pill
                        // placeholder appears while loading.
                        when {
                            lookup.result != null -> SpeakText(metadata, 14, Tp.soft)
                            lookup.failed -> if (lookup.retryAfter > 0) {
                                SpeakText("查询频繁，${lookup.retryAfter}秒后重试", 13, Tp.soft)
                            } else {
                                Box(
                                    Modifier.heightIn(min = TpSpace.touch).clickable(role = Role.Button, onClick = lookup::retry),
                                    Alignment.CenterStart,
                                ) { SpeakText("没查到，点一下重试", 13, Tp.bad) }
                            }
                            else -> Box(Modifier.width(136.dp).height(13.dp).background(Tp.line, TpShape.pill).semantics {
                                contentDescription = "正在查询音标和词性"
                            })
                        }
                    }
                }
                // The sticker's own translation takes priority; the lookup's translation is used
                // only when the sticker's is blank, and a fixed placeholder when both are blank.
                BasicText(
                    sticker.zh.ifBlank { lookup.result?.zh?.takeIf(String::isNotBlank) ?: "暂无释义" },
                    Modifier.fillMaxWidth().padding(top = 4.dp).testTag("sticker-definition-zh"),
                    TextStyle(Tp.ink, fontSize = 20.sp, fontWeight = FontWeight.Medium, lineHeight = 29.sp),
                )
                Box(Modifier.padding(top = gap).background(Tp.brandSoft, TpShape.button), Alignment.TopStart) {
                    SpeakerAction(source, onClick = { play() })
                }
            }
            if (showAbove) StickerArrow(arrowOffset, showAbove)
        }
    } }
    }
}

@Composable
private fun StickerArrow(x: Dp, pointing: Boolean) {
    // Draws a triangle 20dp wide at the base and 10dp tall, centred on x. When pointing is true
    // the tip is at the bottom edge, otherwise at the top.
    Canvas(Modifier.fillMaxWidth().height(10.dp)) {
        val px = x.toPx()
        val tip = if (pointing) size.height else 0f
        val base = if (pointing) 0f else size.height
        val path = Path().apply {
            moveTo(px - 10.dp.toPx(), base)
            lineTo(px, tip)
            lineTo(px + 10.dp.toPx(), base)
            close()
        }
        drawPath(path, Tp.card)
    }
}
