package com.aldavia.app.poster

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupPositionProvider
import androidx.compose.ui.window.PopupProperties

import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.domain.SentenceQuery

// =====================================================
// Speed menu: the poster's own popover, a stadium capsule listing every
// poster speed with the selected one highlighted in the brand color.
// It opens above the anchor (below it when there is no room) and dismisses
// on an outside tap via Popup's focusable + onDismissRequest. Each item
// carries selectable semantics as a radio button.
// =====================================================

// The speed ladder from SentenceQuery.SPEEDS without its 0.7 step.
val POSTER_SPEEDS: List<Double> = SentenceQuery.SPEEDS.minus(0.7)

private val MenuGray = Color(0xFFDCD1C3)

/**
 * Appends the multiplication sign to the shared label, so the menu shows the same speed text as
 * SentenceQuery.
 */
fun speedLabel(speed: Double): String = SentenceQuery.speedLabel(speed) + "×"

/** The speed popover, anchored just above [anchor] (screen coords). Pure UI:
 *  the chosen speed flows out via [onSelect]. */
@Composable
fun PosterSpeedMenu(anchor: Rect, selected: Double, onSelect: (Double) -> Unit, onDismiss: () -> Unit) {
    // Converted once per composition so the gap scales with screen density.
    val gapPx = with(LocalDensity.current) { 8.dp.roundToPx() }
    val provider = object : PopupPositionProvider {
        override fun calculatePosition(
            anchorBounds: IntRect, windowSize: IntSize,
            layoutDirection: LayoutDirection, popupContentSize: IntSize,
        ): IntOffset {
            // Centres the menu on the anchor and clamps it to the window. For example, anchor
            // centre 500, width 200, window 1080 gives 400. maxOf keeps the upper bound from
            // dropping below 0 when the menu is wider than the window.
            val x = (anchor.center.x - popupContentSize.width / 2f).toInt()
                .coerceIn(0, maxOf(windowSize.width - popupContentSize.width, 0))
            // Computed from [anchor], not anchorBounds. For example, anchor top 300, height 60,
            // gap 8 gives 232.
            val above = anchor.top.toInt() - popupContentSize.height - gapPx
            // Not enough room above → drop below instead.
            val y = if (above < 0) anchor.bottom.toInt() + gapPx else above
            return IntOffset(x, y)
        }
    }
    Popup(popupPositionProvider = provider, onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        Row(
            Modifier.testTag("poster-speed-menu")
                .background(MenuGray, TpShape.pill)
                .padding(TpSpace.tiny),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is exact Double equality. A [selected] missing from the list, such as 0.7,
            // highlights no item.
            POSTER_SPEEDS.forEach { s ->
                val isSel = s == selected
                // The minimum height keeps each item at touch-target size even when the label is
                // short.
                Box(
                    Modifier.widthIn(min = 52.dp).heightIn(min = TpSpace.touch)
                        .clip(TpShape.pill)
                        .background(if (isSel) Tp.brand else Color.Transparent)
                        .selectable(
                            selected = isSel,
                            onClick = { onSelect(s) },
                            role = Role.RadioButton,
                        )
                        .padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // White label on the selected item, ink on the rest.
                    BasicText(
                        speedLabel(s),
                        style = TpText.body.copy(
                            color = if (isSel) Color.White else PosterStyle.ink,
                        ),
                    )
                }
            }
        }
    }
}
