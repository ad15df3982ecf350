package com.aldavia.app.photo

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.PhotoGroup

// Row of thumbnails for the entries of a group; tapping one selects it.
@Composable
private fun Switcher(
    group: PhotoGroup,
    current: DiaryEntry,
    onSelect: (DiaryEntry) -> Unit,
) {
    Row(
        modifier = Modifier.padding(bottom = TpMeasure.inset),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        group.entries.forEach { item ->
            val selected = item.id == current.id
            // Selected thumbnail is fully opaque and the rest fade to 0.55, animating over 200 ms
            // whenever the selection changes.
            val alpha by animateFloatAsState(
                targetValue = if (selected) 1f else 0.55f,
                animationSpec = tween(200),
                label = "switch",
            )
            // Clip comes before border and clickable, so the outline and ripple follow the rounded
            // corners. The thumbnail has no text, so the content description gives screen readers
            // the capture time.
            DiaryPhoto(
                item.id,
                Modifier
                    .size(TpMeasure.size46)
                    .graphicsLayer { this.alpha = alpha }
                    .clip(RoundedCornerShape(TpSpace.compact))
                    .border(
                        TpMeasure.strongOutline,
                        if (selected) Tp.brand else Color.Transparent,
                        RoundedCornerShape(TpSpace.compact),
                    )
                    .clickable(role = Role.Button, onClick = { onSelect(item) })
                    .semantics { contentDescription = "${DayText.time(item.createdAt)} 拍的那张" },
            )
        }
        // The caption always follows the current entry, not the thumbnail most recently tapped.
        BasicText(
            text = DayText.time(current.createdAt) + " 拍的\n同一场景，10 分钟内",
            modifier = Modifier.padding(start = TpSpace.tiny),
            style = TextStyle(
                color = Tp.soft,
                fontSize = TpFontSize.size12,
                lineHeight = TpFontSize.size17,
            ),
        )
    }
}

@Composable
private fun HeroControl(
    isHero: Boolean,
    title: String,
    needsPoster: Boolean,
    modifier: Modifier,
    onPin: () -> Unit,
) {
    val style = TextStyle(
        color = Tp.ink,
        fontSize = TpFontSize.size12_5,
        fontWeight = FontWeight.Bold,
    )
    // Once pinned, the control becomes a plain label with no click handler, so pinning cannot fire
    // twice.
    if (isHero) {
        BasicText(
            text = "⭐ $title",
            modifier = modifier
                .heightIn(min = TpSpace.touch)
                .testTag("isHero")
                .background(Tp.mine, CircleShape)
                .padding(horizontal = TpSpace.compact, vertical = TpMeasure.progress),
            style = style,
        )
    } else {
        // Clipping before background and clickable keeps the fill and ripple inside the circle.
        // Padding comes after clickable, so the padded area is tappable too, and heightIn keeps
        // the target at least TpSpace.touch tall.
        BasicText(
            text = (if (needsPoster) "⭐ 完成并设为" else "⭐ 设为") + title,
            modifier = modifier
                .heightIn(min = TpSpace.touch)
                .clip(CircleShape)
                .background(Tp.card)
                .border(TpMeasure.outline, Tp.line, CircleShape)
                .clickable(role = Role.Button, onClick = onPin)
                .padding(horizontal = TpSpace.compact, vertical = TpMeasure.progress),
            style = style,
        )
    }
}
