package com.aldavia.app.photo

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace

// Colours of the delete confirmation sheet.
private val Destructive = Tp.bad
private val SheetBackground = Tp.paper
private val SheetSecondary = Tp.soft
private val SheetAccent = Tp.ink
/**
 * Bottom confirmation sheet for deleting a photo. It only reports the choice: onDelete or onCancel
 * runs when the matching button is tapped, and the sheet deletes nothing itself.
 */
@Composable
private fun AnimatedVisibilityScope.DeleteSheet(
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    // Fills the screen only to anchor the sheet at the bottom edge.
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // navigationBarsPadding keeps both buttons above the system navigation bar, and the small
        // bottom padding is added on top of that inset.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = TpSpace.small, end = TpSpace.small, bottom = TpSpace.small)
                .pointerInput(Unit) {
                    // The empty tap handler consumes taps that land on the sheet, so they never
                    // reach anything underneath the full-screen Box.
                    detectTapGestures { }
                },
            verticalArrangement = Arrangement.spacedBy(TpSpace.small),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TpSpace.regular))
                    .background(SheetBackground),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TpSpace.regular, vertical = TpSpace.regular),
                    verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BasicText(
                        text = "删除这张照片？",
                        style = TextStyle(
                            color = SheetSecondary,
                            fontSize = TpFontSize.size13,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    // Warns that the photo, its stickers and its posters are all removed and
                    // cannot be restored.
                    BasicText(
                        text = "照片、贴纸和海报都会删掉，不能恢复",
                        style = TextStyle(
                            color = SheetSecondary,
                            fontSize = TpFontSize.size13,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
                // Hairline divider between the message and the delete button, which share one
                // rounded card.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(TpMeasure.size0_5)
                        .background(Tp.line),
                )
                SheetButton(
                    "删除",
                    TextStyle(
                        color = Destructive,
                        fontSize = TpFontSize.size20,
                    ),
                    onDelete,
                )
            }
            // Cancel sits in its own white card, separated from the destructive action by the
            // column spacing.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TpSpace.regular))
                    .background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                SheetButton(
                    "取消",
                    TextStyle(
                        color = SheetAccent,
                        fontSize = TpFontSize.size20,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    onCancel,
                )
            }
        }
    }
}
