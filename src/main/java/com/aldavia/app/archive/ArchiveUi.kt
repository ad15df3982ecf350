/*
 * Compose building blocks for the archive screens: photo views, a chevron badge, card and
 * dashed-border modifiers, a section header, a dashed divider, a pill badge and a quote builder.
 * DiaryPhoto and DiaryCrop share one loading pattern. Each seeds its state from the photo
 * service's cache, then fetches in a LaunchedEffect only when the cache missed. Both are keyed on
 * id and maxPixel, so a new photo or size restarts the sequence. DiaryCrop maps the bitmap into
 * its canvas through BoxMapper.zoomRect, and SectionHeader uses a custom Layout to choose between
 * one row and two.
 */
package com.aldavia.app.archive

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpShape
import com.aldavia.domain.Box as DomainBox
import com.aldavia.domain.MarkedWord
import com.aldavia.media.BoxMapper
import java.util.UUID

/** Placeholder wash shown behind photos. */
val PhotoPlaceholder: Color = Color(0xFFF3EDE7)

/**
 * A diary photograph: shows the cached image if there is one, otherwise loads
 * the stored image and shows the placeholder wash until it lands.
 */
@Composable
fun DiaryPhoto(id: UUID, modifier: Modifier = Modifier, maxPixel: Int = 240) {
  val photos = LocalAppServices.current.photos
  // Keying remember on id and maxPixel discards the previous bitmap when either changes, so an
  // image for an old id is never kept for a new one.
  val image = remember(id, maxPixel) {
    mutableStateOf(photos.cached(id, maxPixel)?.asImageBitmap())
  }
  LaunchedEffect(id, maxPixel) {
    // The null check skips the fetch when the cache already supplied a bitmap; if the fetch also
    // yields null, only the placeholder wash stays visible.
    if (image.value == null) image.value = photos.image(id, maxPixel)?.asImageBitmap()
  }
  // The box clips its content to its bounds, so the cropped image cannot draw past the box.
  Box(modifier.background(PhotoPlaceholder).clipToBounds(), contentAlignment = Alignment.TopStart) {
    image.value?.let { bmp ->
      Image(
        bitmap = bmp,
        contentDescription = null,
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
      )
    }
  }
}

/**
 * An evidence crop: the photo drawn through the rect that
 * [BoxMapper.zoomRect] gives for [box] in this canvas.
 */
@Composable
fun DiaryCrop(id: UUID, box: DomainBox, modifier: Modifier = Modifier, maxPixel: Int = 1_600) {
  val photos = LocalAppServices.current.photos
  val image = remember(id, maxPixel) {
    mutableStateOf(photos.cached(id, maxPixel)?.asImageBitmap())
  }
  LaunchedEffect(id, maxPixel) {
    if (image.value == null) image.value = photos.image(id, maxPixel)?.asImageBitmap()
  }
  // Clipping here trims any part of the zoomed image that falls outside the canvas.
  Canvas(modifier.background(PhotoPlaceholder).clipToBounds()) {
    image.value?.let { bmp ->
      val rect = BoxMapper.zoomRect(
        box,
        Size(bmp.width.toFloat(), bmp.height.toFloat()),
        size,
      )
      // The scale factors map bitmap pixels onto the rect's size. For example, a bitmap 1000
      // pixels wide with a rect 2000 wide gives sx = 2.
      withTransform({
        val sx = (rect.right - rect.left) / bmp.width
        val sy = (rect.bottom - rect.top) / bmp.height
        // Translating first and then scaling about the origin puts the bitmap's top-left corner at
        // the rect's corner, so drawImage at the origin fills exactly the rect.
        translate(rect.left, rect.top)
        scale(sx, sy, Offset.Zero)
      }) {
        drawImage(bmp)
      }
    }
  }
}

/** A round chevron badge, hidden from accessibility. */
@Composable
fun GoChevron() {
  Box(
    Modifier.size(26.dp).background(PhotoPlaceholder, CircleShape)
      .clearAndSetSemantics { },
    contentAlignment = Alignment.Center,
  ) {
    // The glyph is purely visual because the badge's semantics are cleared.
    BasicText(
      "›",
      style = TextStyle(color = Tp.soft, fontSize = 15.sp, fontWeight = FontWeight.Black),
    )
  }
}

/** A card surface; radii below 20 use the small card shape. */
fun Modifier.card(radius: Int = 20): Modifier =
  background(Tp.card, if (radius < 20) TpShape.cardSmall else TpShape.card)

/** A dashed rounded-rect border drawn behind the content. */
fun Modifier.dashedBorder(width: Dp, color: Color, radius: Dp, dash: Dp, gap: Dp): Modifier =
  drawBehind {
    val stroke = width.toPx()
    // A stroke is centered on its path, so insetting by half the width keeps the whole stroke
    // inside the bounds. For example, a 2px stroke gives a rect from (1,1) of size width-2 by
    // height-2.
    val inset = stroke / 2f
    // The corner radius shrinks by the inset so the stroke's outer edge follows the requested
    // radius.
    drawRoundRect(
      color = color,
      topLeft = Offset(inset, inset),
      size = Size(size.width - stroke, size.height - stroke),
      cornerRadius = CornerRadius(radius.toPx() - inset),
      style = Stroke(
        width = stroke,
        pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash.toPx(), gap.toPx())),
      ),
    )
  }

/**
 * Section header row: bold title and an optional note. The note wraps
 * beneath the title when the pair does not fit on one row.
 */
@Composable
fun SectionHeader(title: String, note: String? = null) {
  Layout(
    modifier = Modifier.fillMaxWidth().padding(top = 18.dp, bottom = 8.dp),
    content = {
      BasicText(
        title,
        style = TextStyle(color = Tp.soft, fontSize = 13.sp, fontWeight = FontWeight.Bold),
      )
      if (note != null) {
        BasicText(note, style = TextStyle(color = Tp.soft, fontSize = 11.5.sp))
      }
    },
  ) { measurables, constraints ->
    val spacer = 8.dp.roundToPx()
    // Inline applies when only the title exists, or when both intrinsic widths plus the 8dp spacer
    // fit. Title 120, note 90 and spacer 8 give 218, which fits a 300px row. Summing as Long
    // avoids Int overflow.
    val inline = measurables.size != 2 ||
      measurables.sumOf { it.maxIntrinsicWidth(Int.MAX_VALUE).toLong() } + spacer <= constraints.maxWidth
    // Each child is measured at its intrinsic width, capped at the row width;
    // on a shared row the note sits at the right edge.
    val placed = measurables.map { m ->
      val width = minOf(m.maxIntrinsicWidth(Int.MAX_VALUE), constraints.maxWidth)
      // Width is pinned to the capped intrinsic width and minHeight is freed, so each child takes
      // its own text height.
      m.measure(constraints.copy(minWidth = width, maxWidth = width, minHeight = 0))
    }
    val title = placed[0]
    val note = placed.getOrNull(1)
    val gap = 3.dp.roundToPx()
    // On one row the taller child sets the height; stacked, the heights add with a 3dp gap between
    // them.
    val height = if (inline) {
      maxOf(title.height, note?.height ?: 0)
    } else {
      // Stacking happens only with two children, so the note is present here.
      title.height + gap + note!!.height
    }
    layout(constraints.maxWidth, height) {
      // On a shared row both children are bottom-aligned to the row height.
      title.placeRelative(0, if (inline) height - title.height else 0)
      if (note != null) {
        note.placeRelative(
          if (inline) constraints.maxWidth - note.width else 0,
          if (inline) height - note.height else title.height + gap,
        )
      }
    }
  }
}

/** A 1dp dashed horizontal divider. */
@Composable
fun DashedDivider() {
  Canvas(Modifier.fillMaxWidth().height(1.dp)) {
    // The 1dp line runs through the canvas's vertical center as 3dp dashes with 3dp gaps.
    val y = size.height / 2f
    drawLine(
      color = Tp.line,
      start = Offset(0f, y),
      end = Offset(size.width, y),
      strokeWidth = 1.dp.toPx(),
      pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx())),
    )
  }
}

/** A single-line pill badge colored by [style]. */
@Composable
fun WordBadge(text: String, style: BadgeStyle) {
  // One line without soft wrap keeps the pill from breaking across lines.
  BasicText(
    text,
    modifier = Modifier
      .background(style.background, CircleShape)
      .padding(horizontal = 7.dp, vertical = 2.dp),
    style = TextStyle(
      color = style.foreground,
      fontSize = 10.5.sp,
      fontWeight = FontWeight.ExtraBold,
    ),
    maxLines = 1,
    softWrap = false,
  )
}

/** The words as a curly-quoted line; words marked mine get a tinted background. */
fun markedQuote(words: List<MarkedWord>): AnnotatedString = buildAnnotatedString {
  append("“")
  // A space goes before every word but the first, so ["a", "b"] yields “a b”.
  words.forEachIndexed { i, word ->
    if (i > 0) append(" ")
    if (word.mine) {
      // Only the word's own text gets the tinted background, not the spaces around it.
      withStyle(SpanStyle(background = Tp.mine.copy(alpha = 0.75f))) { append(word.text) }
    } else {
      append(word.text)
    }
  }
  append("”")
}
