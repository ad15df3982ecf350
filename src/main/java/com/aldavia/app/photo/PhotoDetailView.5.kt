package com.aldavia.app.photo

import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import com.aldavia.app.StickerPins
import com.aldavia.designsystem.StickerPinState
import com.aldavia.designsystem.TpMeasure
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.Sticker

@Composable
private fun PhotoFrame(
    entry: DiaryEntry,
    bitmap: ImageBitmap?,
    lifted: Boolean,
    shownStickers: Int,
    pinState: (Sticker) -> StickerPinState,
    onTap: (Sticker) -> Unit,
) {
    // A 1200×900 bitmap gives 1.33; with no bitmap yet the frame keeps a 4:3 shape.
    val imageRatio = if (bitmap != null) bitmap.width.toFloat() / bitmap.height else 4f / 3f
    val dim by animateFloatAsState(
        targetValue = if (lifted) 0.38f else 0f,
        animationSpec = tween(600, easing = EaseOut),
        label = "dim",
    )
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        // Capped at size420 tall while keeping the ratio, so tall photos get narrower rather than
        // taller.
        BoxWithConstraints(
            Modifier
                .testTag("photoFrame")
                .heightIn(max = TpMeasure.size420)
                .aspectRatio(imageRatio)
                .clip(RoundedCornerShape(TpMeasure.cardLarge))
                .background(Color.Black),
        ) {
            // Pins are only shown once a bitmap exists.
            if (bitmap != null) {
                Image(
                    bitmap,
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                // Dimming overlay. Reading dim inside graphicsLayer updates alpha at the layer
                // stage while the animation runs; at 0 the photo shows undimmed.
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = dim }
                        .background(Color.Black),
                )
                // Keyed by entry so the pins start afresh for a different entry.
                key(entry.id) {
                    // Size carries dp values, not pixels, taken from the frame's constraints, so
                    // pins are placed against the frame's laid-out size, which keeps the bitmap's
                    // aspect ratio.
                    StickerPins(
                        entry.stickers,
                        bitmap,
                        Size(maxWidth.value, maxHeight.value),
                        shownStickers,
                        pinState,
                        onTap,
                    )
                }
            }
        }
    }
}
