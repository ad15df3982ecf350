/*
 * Shared Compose building blocks for the design system: icons, buttons, cards, a header, pills, a
 * segmented control and a list row, all drawn with BasicText and Image and styled only through the
 * Tp, TpSpace, TpShape and TpText tokens. The two button types skip the ripple and instead watch
 * their own MutableInteractionSource to fade on press. TpHeader builds on TpIconButton, which in
 * turn draws TpIcon. Pills and segments expose Role.Tab selection semantics, while buttons and
 * clickable rows use Role.Button.
 */
package com.aldavia.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

/**
 * Draws the vector at TpSpace.icon, tinted with ColorFilter.tint. A null label gives no content
 * description, so screen readers skip the icon. The test tag includes icon.name so that tests can
 * tell icons apart.
 */
@Composable
fun TpIcon(
    icon: ImageVector,
    label: String? = null,
    modifier: Modifier = Modifier,
    tint: Color = Tp.ink,
) {
    Image(
        imageVector = icon,
        contentDescription = label,
        modifier = modifier.size(TpSpace.icon).semantics { testTag = "tp-icon-${icon.name}" },
        colorFilter = ColorFilter.tint(tint),
    )
}

/**
 * The default modifier already fills the width, so a caller who passes its own modifier must add
 * fillMaxWidth again if it still wants a full-width button.
 */
@Composable
fun TpButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier.fillMaxWidth(),
    enabled: Boolean = true,
    secondary: Boolean = false,
    horizontalPadding: Dp = TpSpace.regular,
) {
    // The same source is handed to clickable below, so the pressed state read here follows that
    // clickable's touches.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // Press feedback is a fade to 0.72 alpha, since indication is null and no ripple is drawn.
    val opacity by animateFloatAsState(
        targetValue = if (pressed) 0.72f else 1f,
        animationSpec = Motion.press(),
        label = "buttonPress",
    )
    // The order of modifiers matters here. clip comes before background and border so that both
    // take the button shape. graphicsLayer comes before background, so the fill fades along with
    // the label. padding comes after clickable, so the padded area still receives taps.
    Box(
        modifier = modifier
            .heightIn(min = TpSpace.button)
            .clip(TpShape.button)
            .graphicsLayer { alpha = if (enabled) opacity else 0.48f }
            .background(if (secondary) Tp.card else Tp.brand)
            .then(
                if (secondary) {
                    Modifier.border(TpSpace.hairline, Tp.line, TpShape.button)
                } else {
                    Modifier
                },
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = horizontalPadding, vertical = TpSpace.compact),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = text,
            style = TpText.body.copy(
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            ),
        )
    }
}

@Composable
fun TpIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Tp.ink,
    background: Color = Tp.card,
    enabled: Boolean = true,
) {
    // A blank label throws IllegalArgumentException during composition. The label is the only
    // accessible name, because the inner TpIcon gets none.
    require(label.isNotBlank())
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val opacity by animateFloatAsState(
        targetValue = if (pressed) 0.55f else 1f,
        animationSpec = Motion.press(),
        label = "iconPress",
    )
    // sizeIn keeps at least a TpSpace.touch by TpSpace.touch target. If a caller's modifier makes
    // the box non-square, CircleShape clips it to an oval.
    Box(
        modifier = modifier
            .sizeIn(minWidth = TpSpace.touch, minHeight = TpSpace.touch)
            .clip(CircleShape)
            .background(background)
            .graphicsLayer { alpha = if (enabled) opacity else 0.48f }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                this.contentDescription = label
                testTag = "tp-icon-button"
            },
        contentAlignment = Alignment.Center,
    ) {
        // No label is passed, so this icon has no description of its own and the box's semantics
        // speak for the button.
        TpIcon(icon = icon, tint = tint)
    }
}

@Composable
fun TpCard(
    modifier: Modifier = Modifier,
    variant: CardVariant = CardVariant.Standard,
    color: Color = Tp.card,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Large, Small and Standard each map to their own shape. Only Large also gets a drop shadow.
    val shape = when (variant) {
        CardVariant.Large -> TpShape.cardLarge
        CardVariant.Small -> TpShape.cardSmall
        CardVariant.Standard -> TpShape.card
    }
    // dropShadow is applied before background so the shadow sits behind the filled shape. padding
    // comes last, which keeps the content inside the fill. fillMaxWidth is always appended after
    // the caller's modifier.
    val base = modifier
        .fillMaxWidth()
        .then(if (variant == CardVariant.Large) Modifier.dropShadow(shape, TpShadow.card) else Modifier)
        .background(color, shape)
        .padding(TpSpace.regular)
    // Children are laid out top to bottom with TpSpace.compact between each pair.
    Column(
        modifier = base,
        verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

/**
 * backLabel is read out as the back button's description. The default label is a fixed non-English
 * string.
 */
@Composable
fun TpHeader(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    backLabel: String = "返回",
    centered: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    showBack: Boolean = true,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = TpSpace.small),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (showBack) TpIconButton(icon = TpIcons.Back, label = backLabel, onClick = onBack)
        // weight(1f) gives the title all the width left over between the leading and trailing
        // slots.
        BasicText(
            text = title,
            style = TpText.cardTitle.copy(
                textAlign = if (centered) TextAlign.Center else TextAlign.Start,
            ),
            modifier = Modifier.weight(1f),
        )
        // Without a trailing slot, a TpSpace.touch spacer fills the place the back button's
        // minimum width takes on the left. This keeps a centered title in the middle when the back
        // button is shown.
        if (trailing != null) trailing() else Spacer(Modifier.size(TpSpace.touch))
    }
}

/**
 * A pill without onClick is a static label with a smaller minimum height (TpSpace.large). With
 * onClick it becomes a selectable tab at touch-target height.
 */
@Composable
fun TpPill(
    text: String,
    selected: Boolean = false,
    onClick: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    textColor: Color? = null,
) {
    Box(
        modifier = modifier
            .heightIn(min = if (onClick == null) TpSpace.large else TpSpace.touch)
            .clip(TpShape.pill)
            .background(if (selected) Tp.brandSoft else Tp.card)
            .then(if (onClick == null) Modifier else Modifier.selectable(selected = selected, role = Role.Tab, onClick = onClick))
            .padding(horizontal = TpSpace.regular, vertical = TpSpace.small),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            text = text,
            style = TpText.caption.copy(color = textColor ?: if (selected) Tp.ink else Tp.soft),
        )
    }
}

/**
 * selected is matched against list indices. A value outside 0 until labels.size highlights no
 * segment. An empty label list leaves only the bordered, padded track.
 */
@Composable
fun TpSegments(
    labels: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    tags: List<String> = emptyList(),
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(Tp.paper, TpShape.pill)
            .border(TpSpace.hairline, Tp.line, TpShape.pill)
            .padding(TpSpace.tiny),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment takes weight 1, so three labels each get a third of the inner width.
        // onSelect receives the tapped index even when that segment is already selected.
        labels.forEachIndexed { index, label ->
            val isSelected = index == selected
            Box(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = TpSpace.touch)
                    .clip(TpShape.pill)
                    .background(if (isSelected) Tp.brandSoft else Color.Transparent)
                    .selectable(selected = isSelected, role = Role.Tab, onClick = { onSelect(index) })
                    .semantics { tags.getOrNull(index)?.let { testTag = it } }
                    .padding(horizontal = TpSpace.small, vertical = TpSpace.small),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(
                    text = label,
                    style = TpText.body.copy(
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
    }
}

/**
 * Title and value each take half of the row width, with the value end-aligned and in Tp.soft. A
 * hairline divider is drawn below every row.
 */
@Composable
fun TpRow(
    title: String,
    value: String,
    onClick: (() -> Unit)? = null,
) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = TpSpace.camera)
                .then(if (onClick == null) Modifier else Modifier.clickable(role = Role.Button, onClick = onClick))
                .padding(TpSpace.regular),
            horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BasicText(title, style = TpText.body, modifier = Modifier.weight(1f))
            BasicText(
                text = value,
                style = TpText.body.copy(color = Tp.soft, textAlign = TextAlign.End),
                modifier = Modifier.weight(1f),
            )
        }
        Box(Modifier.fillMaxWidth().height(TpSpace.hairline).background(Tp.line))
    }
}
