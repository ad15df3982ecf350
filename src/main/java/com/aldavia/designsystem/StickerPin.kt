/*
 * Draws a tappable pill-shaped text label whose fill, border and text weight and color depend on a
 * StickerPinState. It also provides the text style that StickerPinSizer measures with, so the
 * predicted size and the drawn pill use the same font settings. rememberStickerPinSizer keeps one
 * sizer across recompositions. AIGeneratedBadge is a small pill with no click handling, and the
 * preview places several pins and a badge in a row.
 */
package com.aldavia.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun StickerPin(
    text: String,
    modifier: Modifier = Modifier,
    state: StickerPinState = StickerPinState.NORMAL,
    onClick: () -> Unit,
) {
    // KNOWN pins get the lighter weight and the soft color. SELECTED and NORMAL share the heavy
    // ink text and differ only in fill and border.
    val known = state == StickerPinState.KNOWN
    val textStyle = stickerTextStyle(known).copy(
        color = if (known) Tp.soft else Tp.ink,
    )
    // Modifier order matters here. The shadow goes on first, then the fill and border. Padding
    // comes last, so the background, border and click area all cover the padded pill, not just the
    // glyphs. The border is always present but is transparent unless the pin is SELECTED. With one
    // unwrapped line and visible overflow, a label wider than its space draws past the pill
    // instead of wrapping or being cut off.
    BasicText(
        text = text,
        modifier = modifier
            .dropShadow(
                shape = CircleShape,
                shadow = Shadow(
                    radius = 10.dp,
                    color = Color.Black.copy(alpha = 0.25f),
                    offset = DpOffset(0.dp, 3.dp),
                ),
            )
            .background(state.background, CircleShape)
            .border(
                width = 2.dp,
                color = if (state == StickerPinState.SELECTED) Tp.ink else Color.Transparent,
                shape = CircleShape,
            )
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(start = 10.dp, top = 3.dp, end = 10.dp, bottom = 4.dp),
        style = textStyle,
        overflow = TextOverflow.Visible,
        softWrap = false,
        maxLines = 1,
    )
}

/**
 * StickerPin and StickerPinSizer both use this. It sets 13sp text, EXTRABOLD by default and
 * SEMIBOLD when known. Color is left to the caller.
 */
internal fun stickerTextStyle(known: Boolean = false): TextStyle = TpType.english(
    size = 13.sp,
    weight = if (known) TpType.EnglishWeight.SEMIBOLD else TpType.EnglishWeight.EXTRABOLD,
)

@Composable
fun rememberStickerPinSizer(): StickerPinSizer {
    // The sizer is keyed on the measurer and the current density, so a density or font-scale
    // change builds a new sizer. Otherwise the same instance is returned on every recomposition.
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current
    return androidx.compose.runtime.remember(textMeasurer, density) {
        StickerPinSizer(textMeasurer, density)
    }
}

@Composable
fun AIGeneratedBadge(modifier: Modifier = Modifier) {
    // This badge is not clickable and uses a fixed 10sp SemiBold style on a translucent
    // line-colored pill.
    BasicText(
        text = "AI 生成",
        modifier = modifier
            .background(Tp.line.copy(alpha = 0.6f), CircleShape)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        style = TextStyle(
            color = Tp.soft,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
        ),
    )
}

/**
 * The row shows a normal pin, a selected pin, another normal pin and the badge. Each item after
 * the first is spaced 8dp by start padding.
 */
@Composable
private fun StickerPinPreview() {
    Row(
        modifier = Modifier
            .background(Tp.bg)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        StickerPin(text = "blueberries", onClick = {})
        StickerPin(
            text = "mango",
            modifier = Modifier.padding(start = 8.dp),
            state = StickerPinState.SELECTED,
            onClick = {},
        )
        StickerPin(
            text = "nut butter",
            modifier = Modifier.padding(start = 8.dp),
            state = StickerPinState.NORMAL,
            onClick = {},
        )
        AIGeneratedBadge(modifier = Modifier.padding(start = 8.dp))
    }
}
