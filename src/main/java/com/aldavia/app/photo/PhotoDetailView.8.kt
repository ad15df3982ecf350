package com.aldavia.app.photo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import androidx.compose.foundation.shape.RoundedCornerShape

/**
 * The label and the icon share this color.
 */
private val Destructive: Color = Tp.bad

@Composable
private fun androidx.compose.animation.AnimatedVisibilityScope.MoreMenuContent(
    items: @Composable () -> Unit,
    onDelete: () -> Unit,
) {
    val menuShape = RoundedCornerShape(TpSpace.regular)
    // The full-width box pins the fixed-width menu to the top trailing corner.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        // Shadow comes before clip so it draws outside the rounded bounds; clip comes before
        // background so the fill takes the rounded shape.
        Column(
            Modifier
                .width(TpMeasure.size250)
                .dropShadow(
                    menuShape,
                    Shadow(
                        TpMeasure.thumbnailSmall,
                        Color.Black.copy(alpha = .18f),
                        offset = DpOffset(TpMeasure.zero, TpSpace.small),
                    ),
                )
                .clip(menuShape)
                .background(Tp.paper)
                .padding(TpSpace.small),
        ) {
            items()
            // The delete row always comes after the caller's items. Clipping it to the menu shape
            // keeps the press ripple rounded, and the minimum height keeps the touch target
            // usable.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = TpSpace.touch)
                    .clip(menuShape)
                    .clickable(role = Role.Button, onClick = onDelete)
                    .padding(horizontal = TpSpace.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight pushes the trash icon to the row's end.
                BasicText(
                    "删除这张照片",
                    Modifier.weight(1f),
                    TextStyle(color = Destructive, fontSize = TpFontSize.size17),
                )
                TrashIcon(Destructive)
            }
        }
    }
}
