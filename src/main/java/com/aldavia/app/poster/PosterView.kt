/*
 * Renders a vocabulary poster as a vertical Compose card from a Poster value: a title header with
 * an optional round photo, up to three numbered sections (vocabulary, phrases, patterns), and a
 * brand card when the poster is complete. PosterView holds the only state, a remembered map from
 * each speakable text to its window bounds. The local speakable helper fills that map on layout
 * and reads it on long press. Each English item and the English title go through speakable, so
 * highlighting, tap-to-speak and long-press depend only on the playing, menuFor, onSpeak and
 * onLongPress arguments. The private composables below draw sections, items, dots, dashed rules
 * and text, and posterDate formats the header date.
 */
package com.aldavia.app.poster

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.app.R
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpType
import com.aldavia.domain.Poster
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * 纯展示的海报卡片 composable，只根据入参把卡片画出来。
 *
 * [playing]  当前正在朗读的词，用于高亮底色。
 * [onSpeak]  点一个词朗读；null 时词条不可点，段落也不播放出现动画。
 * [withQr]   品牌卡右侧显示分享二维码，默认 false。
 * [date]     日期，格式化后画进标题下的 meta。
 * [pageNumber] 页码，画进标题下的 meta。
 * [onLongPress] 长按词条回调，带锚点 rect；null 时只响应点击。
 * [menuFor]  当前弹出菜单所对应的词，同样高亮。
 */
@Composable
fun PosterView(
    poster: Poster,
    photo: ImageBitmap?,      // 照片，圆形裁剪
    date: Instant,            // 日期，直接画进 title-meta
    pageNumber: Int,          // 页码，直接画进 title-meta
    modifier: Modifier = Modifier,
    playing: String? = null,
    onSpeak: ((String) -> Unit)? = null,
    withQr: Boolean = false,
    // 长按回调；null 时退化成纯 onSpeak 点击。
    onLongPress: ((text: String, anchor: Rect) -> Unit)? = null,
    menuFor: String? = null,
) {
    // 每个可读词在窗口中的锚点 rect，长按时回传给 onLongPress。
    val rects = remember { HashMap<String, Rect>() }
    // 章节编号按「数据里有没有那块」动态顺延，保证不论 vocab/phrases 是否为空，编号都从 01 起、无跳号。
    val vocabNum = 1
    // Section numbers count only the sections that have data. With empty vocab and non-empty
    // phrases, phrasesNum is 1 and shows as "01". With vocab present and phrases empty,
    // patternsNum is 2 and patterns show as "02".
    val phrasesNum = vocabNum + if (poster.vocab.isEmpty()) 0 else 1
    val patternsNum = phrasesNum + if (poster.phrases.isEmpty()) 0 else 1

    // ── 朗读交互 ──
    // onSpeak 为 null 时不接手势；onLongPress 为 null 时只接点击朗读；
    // 否则记录锚点 rect，长按时拿不到 rect 就不回调。
    fun speakable(text: String): Modifier {
        // Highlighting uses exact text equality, so every item with the same English text lights
        // up together when that text is playing or has the menu open.
        val active = playing == text || menuFor == text // 朗读中 or 菜单锚点，都用 mine 底高亮
        val bg = Modifier.background(if (active) Tp.mine else Color.Transparent, RoundedCornerShape(4.dp))
        // Three gesture modes are tried in order. With no onSpeak there are no gestures at all,
        // even if onLongPress is set. With no onLongPress there is a plain click. Otherwise both
        // click and long click apply. In the last mode the rect map is keyed by text, so items
        // with identical text share one entry and report whichever was positioned last. A long
        // press before any layout pass finds no rect and calls nothing.
        val interact = when {
            onSpeak == null -> Modifier
            onLongPress == null -> Modifier.clickable(
                onClickLabel = "朗读",
                role = Role.Button,
            ) { onSpeak(text) }
            else -> Modifier
                .onGloballyPositioned { rects[text] = it.boundsInWindow() }
                .combinedClickable(
                    onClickLabel = "朗读",
                    role = Role.Button,
                    onLongClickLabel = "调节语速",
                    onLongClick = { rects[text]?.let { onLongPress(text, it) } },
                    onClick = { onSpeak(text) },
                )
        }
        // The background comes before the gesture modifiers, and callers append size and padding
        // after this chain. As a result, both the highlight and the touch target cover the whole
        // padded row, not just the glyphs.
        return bg.then(interact)
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(PosterStyle.paper),
    ) {
        // 标题区：固定 300dp 高，右上角圆形照片，标题叠在上面
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(300.dp)
                .clipToBounds(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The photo is sized 330dp inside a 300dp-high header and shifted 70dp right and 10dp
            // up. Unbounded wrapContentSize lets it exceed the parent's constraints, and the
            // header's clipToBounds crops the overflow, so only part of the circle shows in the
            // top-right corner.
            if (photo != null) {
                Image(
                    bitmap = photo,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 70.dp, y = (-10).dp)
                        .wrapContentSize(Alignment.TopEnd, unbounded = true)
                        .size(330.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                )
            }

            // Without a title, the header is still laid out at 300dp high and holds only the
            // photo, if there is one.
            poster.title?.let { title ->
                // 标题块：英文标题逐词一行、中文标题、红色短线、meta。
                Column(modifier = Modifier.padding(start = 16.dp, top = 18.dp)) {
                    Column(
                        modifier = speakable(title.en),
                    ) {
                        // Each space-separated word becomes its own 55dp line. Empty pieces from
                        // repeated spaces are dropped, so "Morning  Coffee" gives two lines, not
                        // three. The whole English block is a single speakable target that reads
                        // the full title.en.
                        val lines = title.en
                            .split(' ')
                            .filter { it.isNotEmpty() }
                        lines.forEach { line ->
                            Box(
                                modifier = Modifier.height(55.dp),
                                contentAlignment = Alignment.CenterStart,
                            ) {
                                // softWrap false with maxLines 1 keeps each word on one line
                                // instead of wrapping inside its row. The blurred paper-coloured
                                // shadow halos the glyphs where they overlap the photo.
                                BasicText(
                                    text = line,
                                    // 盒子固定 55dp，64.sp 的字会超出；允许纵向溢出，避免字形被压在盒子里。
                                    modifier = Modifier.wrapContentHeight(unbounded = true),
                                    style = TpType.display(64.sp).copy(
                                        color = PosterStyle.ink,
                                        letterSpacing = (-1.2).sp,
                                        shadow = Shadow(PosterStyle.paper, blurRadius = 27f),
                                    ),
                                    softWrap = false,
                                    maxLines = 1,
                                )
                            }
                        }
                    }

                    // The Chinese title only draws; it is not wrapped in speakable, so it has no
                    // highlight or gestures.
                    BasicText(
                        text = title.zh,
                        modifier = Modifier.padding(top = 14.dp),
                        style = TextStyle(
                            color = PosterStyle.ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Bold,
                            shadow = Shadow(PosterStyle.paper, blurRadius = 12f),
                        ),
                    )

                    // A short red rule, 34dp by 2dp, with 8dp of space above and below from the
                    // vertical padding.
                    Box(
                        modifier = Modifier
                            .padding(vertical = 8.dp)
                            .size(width = 34.dp, height = 2.dp)
                            .background(PosterStyle.red),
                    )

                    // meta：主题 · 日期，换行后是页码。
                    val meta = "${title.topic} · ${posterDate(date)}\nmy page No.$pageNumber"
                    // For topic "food", 5 September and pageNumber 3, meta reads "food · 9.05" on
                    // the first line and "my page No.3" on the second, spaced by the 16sp line
                    // height.
                    BasicText(
                        text = meta,
                        style = TpType.serif(11.sp).copy(
                            color = PosterStyle.soft,
                            shadow = Shadow(PosterStyle.paper, blurRadius = 9f),
                            lineHeight = 16.sp,
                        ),
                    )
                }
            }
        }

        // 有朗读交互时，每个段落带入场动画。
        RevealedBlock(visible = poster.vocab.isNotEmpty(), animate = onSpeak != null) {
            // Each vocab Row is one speakable target, so tapping the emoji or the Chinese also
            // speaks v.en. The Chinese is capped at 120dp while the English takes the remaining
            // width by weight, and a dashed rule follows every row, the last one included.
            PosterSection(number = "01", title = "key vocabulary", zh = "核心词汇") {
                // 每个词一行：emoji、英文、中文，下面一条虚线。
                poster.vocab.forEach { v ->
                    Row(
                        modifier = speakable(v.en)
                            .fillMaxWidth()
                            .padding(vertical = 5.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BasicText(v.emoji, style = TextStyle(fontSize = 16.sp))
                        English(v.en, 14.5f, Modifier.weight(1f))
                        Zh(v.zh, Modifier.widthIn(max = 120.dp))
                    }
                    DashedLine()
                }
            }
        }

        RevealedBlock(visible = poster.phrases.isNotEmpty(), animate = onSpeak != null) {
            // phrasesNum is at most 2 and patternsNum at most 3, so padStart(2, '0') always yields
            // two digits, "01" to "03".
            PosterSection(number = phrasesNum.toString().padStart(2, '0'), title = "common phrases", zh = "常用搭配") {
                poster.phrases.forEach { p -> BilingualItem(p.en, p.zh, speakable(p.en)) }
            }
        }

        RevealedBlock(visible = poster.patterns.isNotEmpty(), animate = onSpeak != null) {
            PosterSection(number = patternsNum.toString().padStart(2, '0'), title = "useful patterns", zh = "实用句型") {
                poster.patterns.forEach { p -> BilingualItem(p.en, p.zh, speakable(p.en)) }
            }
        }

        // brand-card：仅在 poster.isComplete 时显示；品牌卡不朗读，故不接 speakable。
        if (poster.isComplete) {
            // 顶部 1dp 分隔线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(PosterStyle.line),
            )
            // The first 16dp padding acts as an outer margin before the rounded ink background is
            // drawn, and the second pads the content inside it. The test tag lets UI tests locate
            // the card.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .testTag("poster-brand-card")
                    .background(PosterStyle.ink, RoundedCornerShape(14.dp))
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    BasicText(
                        "aldaVia",
                        style = TpType.display(24.sp).copy(color = PosterStyle.paper),
                    )
                    BasicText(
                        text = "说出你的生活",
                        style = TextStyle(color = PosterStyle.line, fontSize = 11.5.sp),
                    )
                }

                // The QR image appears only when withQr is set. Because it sits inside the
                // isComplete branch, it never shows on an incomplete poster.
                if (withQr) {
                    Image(
                        painter = painterResource(R.drawable.poster_share_qr),
                        contentDescription = "分享二维码",
                        modifier = Modifier
                            .size(96.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .background(PosterStyle.paper),
                    )
                }
            }
        }
    }
}

/** 圆点 + 英文在上、中文在下的双语条目。 */
@Composable
private fun BilingualItem(en: String, zh: String, modifier: Modifier) {
    // The caller's modifier, usually from speakable, is applied first, so its highlight and touch
    // area span the full-width, padded row.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // With top alignment, the 6dp top offset places the 6dp dot beside the first English line
        // instead of centring it on the two-line block.
        Dot(Modifier.padding(top = 6.dp))
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            English(en, 14.5f)
            Zh(zh)
        }
    }
}

/** 一块卡片段落：animate 为 true 时用 AnimatedVisibility 淡入 + 缩放入场；
 *  否则 visible 时直接渲染。 */
@Composable
private fun RevealedBlock(visible: Boolean, animate: Boolean, content: @Composable () -> Unit) {
    // On the animated path, AnimatedVisibility decides presence itself, so the block enters with a
    // fade plus a scale-up from 0.97 when visible turns true. On the static path, a hidden block
    // is simply not composed.
    if (animate) {
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn() + scaleIn(animationSpec = Motion.pop(), initialScale = 0.97f),
        ) { content() }
    } else if (visible) {
        content()
    }
}

// ── 组件 ──────────────────────────────────────────────

@Composable
private fun PosterSection(
    number: String,
    title: String,
    zh: String,
    mine: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // When mine is true, the section gets a tinted background and a 2dp ink top rule in place of
    // the 1dp line-coloured one.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            // mine 时加底色
            .background(if (mine) Color(0xFFFFF7E2) else Color.Transparent),
    ) {
        // 顶部分隔线：mine 时换成 2dp 墨线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (mine) 2.dp else 1.dp)
                .background(if (mine) PosterStyle.ink else PosterStyle.line),
        )
        // The header row places the red number, the English title and the grey Chinese subtitle
        // side by side. The caller's content follows in the same padded column.
        Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)) {
            Row(
                modifier = Modifier.padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    text = number,
                    style = TpType.display(24.sp).copy(color = PosterStyle.red),
                )
                BasicText(
                    text = title,
                    style = TpType.display(21.sp).copy(color = PosterStyle.ink),
                )
                BasicText(
                    text = zh,
                    style = TextStyle(color = PosterStyle.soft, fontSize = 11.sp),
                )
            }
            content()
        }
    }
}

/** 英文正文：serif 字体，行高比字号大 4sp。 */
@Composable
private fun English(text: String, size: Float, modifier: Modifier = Modifier) {
    // Line height is the font size plus 4sp, so 14.5 gives 18.5sp. Taking size as a Float allows
    // fractional sizes such as 14.5.
    BasicText(
        text = text,
        modifier = modifier,
        style = TpType.serif(size.sp).copy(
            color = PosterStyle.ink,
            lineHeight = (size + 4f).sp,
        ),
    )
}

/**
 * Chinese secondary text in the soft colour at a fixed 11.5sp; any width limit comes from the
 * caller's modifier, as with the 120dp cap on vocab rows.
 */
@Composable
private fun Zh(text: String, modifier: Modifier = Modifier) {
    BasicText(
        text = text,
        modifier = modifier,
        style = TextStyle(color = PosterStyle.soft, fontSize = 11.5.sp),
    )
}

/**
 * A 6dp filled circle in the dot colour, used as the bullet for phrase and pattern items.
 */
@Composable
private fun Dot(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .size(6.dp)
            .background(PosterStyle.dot, CircleShape),
    )
}

@Composable
private fun DashedLine(modifier: Modifier = Modifier) {
    // 虚线分隔：用 Canvas 配合 dashPathEffect 画一条居中的横线。
    Canvas(modifier = modifier.fillMaxWidth().height(1.dp)) {
        // The line runs along the vertical centre of the 1dp canvas across its full width. It
        // alternates 3dp dashes with 3dp gaps, converted to pixels for the current density.
        val y = size.height / 2
        drawLine(
            color = PosterStyle.line,
            start = Offset(0f, y),
            end = Offset(size.width, y),
            strokeWidth = 1.dp.toPx(),
            pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(3.dp.toPx(), 3.dp.toPx()),
            ),
        )
    }
}

/** 按系统时区格式化为「月.日」，如 9.05。 */
fun posterDate(date: Instant): String {
    // The instant is converted in the device's default zone, so the same instant can show a
    // different day on devices in different zones.
    val t = date.atZone(ZoneId.systemDefault())
    // Locale.ROOT keeps the formatting independent of the device locale. The month is unpadded and
    // the day is padded to two digits, so 5 September gives "9.05" and 12 November gives "11.12".
    return String.format(Locale.ROOT, "%d.%02d", t.monthValue, t.dayOfMonth)
}
