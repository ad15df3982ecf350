package com.aldavia.app.photo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.DiaryEntry

// Bottom action buttons; large font scales stack them in a column instead of a row.
@Composable
private fun Actions(entry: DiaryEntry, onPoster: () -> Unit, onCoach: () -> Unit) {
    // Both layouts share this modifier so insets and padding stay the same.
    val modifier = Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .padding(TpSpace.page)
    // At a font scale of 1.5 or more, the buttons stack so long labels are not squeezed into half
    // the width.
    if (LocalDensity.current.fontScale >= 1.5f) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TpButton("\u7528\u82f1\u8bed\u8bf4\u8bf4\u5b83", onCoach, primary = true)
            TpButton("\u770b\u6d77\u62a5", onPoster)
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights give each button half of the row.
            TpButton("\u7528\u82f1\u8bed\u8bf4\u8bf4\u5b83", onCoach, Modifier.weight(1f), primary = true)
            TpButton("\u770b\u6d77\u62a5", onPoster, Modifier.weight(1f))
        }
    }
}

// Overflow menu overlay; a full-screen scrim dismisses it when tapped.
@Composable
private fun MoreMenu(
    open: Boolean,
    onDismiss: () -> Unit,
    hero: @Composable () -> Unit,
    onDelete: () -> Unit,
) {
    if (open) {
        // The scrim is composed only while open and before the menu, so the menu sits above it and
        // keeps its own taps. Null indication means tapping outside shows no ripple. It disappears
        // at once on close, while the menu still animates out.
        Box(Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClickLabel = "\u5173\u95ed", onClick = onDismiss))
    }
    // TransformOrigin(1f, 0f) is the top-right corner, so the menu grows from 0.6 and shrinks to
    // 0.8 toward that corner.
    AnimatedVisibility(
        visible = open,
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = TpMeasure.compactControl, end = TpSpace.regular),
        enter = scaleIn(animationSpec = Motion.pop(), initialScale = 0.6f, transformOrigin = TransformOrigin(1f, 0f)) + fadeIn(),
        exit = scaleOut(targetScale = 0.8f, transformOrigin = TransformOrigin(1f, 0f)) + fadeOut(tween(150)),
    ) {
        moreMenuContent(hero, onDelete, this)
    }
}
