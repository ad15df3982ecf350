package com.aldavia.app.today

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.PhotoGroup
import kotlinx.coroutines.delay

@Composable
private fun HeroTag(text: String, modifier: Modifier) {
    BasicText(
        text = text,
        modifier = modifier
            .padding(TpMeasure.inset)
            .background(Color.White.copy(alpha = 0.94f), CircleShape)
            .padding(horizontal = TpMeasure.inset, vertical = TpMeasure.ringStroke),
        style = TextStyle(
            color = Tp.ink,
            fontSize = TpFontSize.size11_5,
            fontWeight = FontWeight.Bold,
        ),
    )
}

@Composable
private fun Timeline(groups: List<PhotoGroup>, onPhotoClick: (PhotoGroup) -> Unit) {
    // Saved across recreation, so cards rebuilt after a configuration change start fully shown
    // instead of replaying the entrance.
    var appeared by rememberSaveable { mutableStateOf(false) }
    // Flipped only after the first composition, so the initial cards are composed at progress 0
    // and then animate in.
    LaunchedEffect(Unit) { appeared = true }
    Column(
        verticalArrangement = Arrangement.spacedBy(TpMeasure.inset),
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Vertical spine drawn behind the cards.
                val spinePx = TpSpace.regular.toPx()
                // The spine is inset by spinePx at both top and bottom. The draw area includes the
                // start padding applied afterwards, so the spine sits in that gutter.
                drawRoundRect(
                    color = Tp.line,
                    topLeft = Offset(TpMeasure.progress.toPx(), spinePx),
                    size = Size(TpMeasure.strongOutline.toPx(), size.height - 2f * spinePx),
                    cornerRadius = CornerRadius(TpSpace.hairline.toPx()),
                )
            }
            .padding(start = TpMeasure.cardSmall),
    ) {
        // Keying by id keeps each card's progress with its group when the list reorders; a group
        // added after appearance starts at 1 and never animates.
        groups.forEachIndexed { index, group ->
            key(group.id) {
                val progress = remember { Animatable(if (appeared) 1f else 0f) }
                LaunchedEffect(appeared) {
                    if (appeared && progress.value < 1f) {
                        // Staggered entrance, e.g. index 4 waits 320 ms.
                        delay(index * 80L)
                        progress.animateTo(1f, Motion.pop())
                    }
                }
                PhotoCard(
                    group = group,
                    modifier = Modifier.graphicsLayer {
                        // Maps progress 0..1 to scale 0.6..1.0; scale is not clamped.
                        scaleX = progress.value * 0.4f + 0.6f
                        scaleY = scaleX
                        // Alpha is kept within 0..1 even if progress leaves that range.
                        alpha = progress.value.coerceIn(0f, 1f)
                    },
                ) { onPhotoClick(group) }
            }
        }
    }
}
