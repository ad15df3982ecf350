package com.aldavia.app.photo

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpColor
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType

/** Trash can outline: lid line, handle line and a stroked rounded body, all relative to the canvas size. */
@Composable
private fun TrashIcon(color: Color) {
    Canvas(modifier = Modifier.size(TpMeasure.cardSmall, TpSpace.page)) {
        val w = size.width
        val h = size.height
        // One stroke width serves the lines and the body, so all parts have the same weight.
        val sw = TpMeasure.size1_6.toPx()
        val stroke = Stroke(width = sw)
        // The lid is the widest stroke. On a 50 px wide canvas it runs from 4 px to 46 px.
        drawLine(
            color,
            Offset(w * 0.08f, h * 0.20f),
            Offset(w * 0.92f, h * 0.20f),
            sw,
            StrokeCap.Round
        )
        drawLine(
            color,
            Offset(w * 0.36f, h * 0.07f),
            Offset(w * 0.64f, h * 0.07f),
            sw,
            StrokeCap.Round
        )
        // The body's top edge is at the same 20% height as the lid, so the lid rests on it. The
        // body is 0.64 of the width wide and centered, from 0.18 to 0.82.
        drawRoundRect(
            color,
            topLeft = Offset(w * 0.18f, h * 0.20f),
            size = Size(w * 0.64f, h * 0.74f),
            cornerRadius = CornerRadius(w * 0.10f),
            style = stroke
        )
    }
}

/** Delete confirmation: a fading scrim that dismisses on tap, and a sheet that slides in from the bottom. */
@Composable
private fun DeleteSheet(
    open: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The scrim and the sheet animate separately, so the scrim fades over 200 ms while the sheet
    // slides. The scrim is declared first so the sheet draws above it.
    AnimatedVisibility(open, enter = fadeIn(tween(200)), exit = fadeOut(tween(200))) {
        // Null interaction source and indication mean a tap on the scrim dismisses with no ripple.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f))
                .clickable(interactionSource = null, indication = null, onClick = onDismiss, onClickLabel = "关闭")
        )
    }
    // The slide offset lambda returns the full height, so the sheet enters from just below the
    // bottom edge and leaves the same way. Enter takes 300 ms with EaseOut and exit takes 250 ms.
    AnimatedVisibility(
        open,
        modifier = Modifier.fillMaxSize(),
        enter = slideInVertically(tween(300, easing = EaseOut)) { it },
        exit = slideOutVertically(tween(250)) { it }
    ) {
        val danger = LocalDanger.current
        Column(
            Modifier.fillMaxSize().accessTraps(blocked = open).background(TpColor.surface1, TpShape.sheet).padding(TpSpace.page),
            verticalArrangement = Arrangement.spacedBy(TpSpace.innerGap)
        ) {
            TpCard(shape = TpShape.tile, padding = PaddingValues(TpSpace.page)) {
                Text("确定删除这张照片？", style = TpType.ctaLink, color = TpColor.ink1, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Text("删除后不可恢复。", style = TpType.body, color = TpColor.ink2, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(TpSpace.innerGap))
            // Both buttons are gated by the danger role's reason.
            GatedSecondaryButton("取消", onDismiss, Modifier.fillMaxWidth(), reason = danger.reason)
            GatedPrimaryButton("删除", onConfirm, Modifier.fillMaxWidth(), reason = danger.reason)
            Spacer(Modifier.height(TpSpace.compact))
        }
    }
}
