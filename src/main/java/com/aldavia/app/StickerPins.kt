package com.aldavia.app

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

import com.aldavia.app.speaking.StickerDefinitionCard
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.StickerPin
import com.aldavia.designsystem.rememberStickerPinSizer
import com.aldavia.designsystem.StickerPinState
import com.aldavia.domain.Sticker
import com.aldavia.media.BoxMapper
import com.aldavia.media.PinLayout

/**
 * Sticker pins laid out over the photo by `PinLayout`; layout only re-runs
 * when the inputs change. Each pin scales in and reports its window bounds so
 * the tapped sticker's definition card anchors from the sticker.
 *
 * Only the first [count] stickers are shown; tapping a pin selects it, calls
 * [onTap] and opens a definition card beside the sticker.
 */
@Composable
fun StickerPins(
    stickers: List<Sticker>,
    photo: ImageBitmap,
    view: Size,
    count: Int = stickers.size,
    state: (Sticker) -> StickerPinState,
    onTap: (Sticker) -> Unit,
) {
    val tapped = remember { mutableStateOf<Sticker?>(null) }
    // Window bounds per sticker id, written as each pin is placed. A card for a pin that has not
    // been positioned yet anchors at Rect.Zero.
    val bounds = remember { mutableStateMapOf<Any, Rect>() }
    tapped.value?.let { sticker ->
        StickerDefinitionCard(sticker, bounds[sticker.id] ?: Rect.Zero) { tapped.value = null }
    }
    val sizer = rememberStickerPinSizer()
    // Pin sizes depend only on the sticker text and the sizer, so they are not re-measured when
    // the view or the photo changes.
    val sizes = remember(stickers, sizer) {
        stickers.map { sizer.size(it.en) }
    }
    // Layout covers every sticker, not just the first count, so pins keep their places as count
    // grows. sizes[i] and positions[i] line up with stickers[i].
    val positions = remember(stickers, view, photo, sizes) {
        val mapper = BoxMapper(
            Size(photo.width.toFloat(), photo.height.toFloat()),
            view,
            BoxMapper.Mode.FILL,
        )
        val anchors = stickers.map { PinLayout.anchor(it.box, mapper) }
        // Placement is limited to the view inset by 6 on each side.
        PinLayout.place(sizes, anchors, Rect(Offset.Zero, view).deflate(6f))
    }
    stickers.forEachIndexed { i, sticker ->
        if (i >= count) return@forEachIndexed
        // Keying by id keeps each pin's Animatable and effect with its sticker if the list
        // reorders.
        key(sticker.id) {
            // Each pin pops in once; the animation survives recomposition.
            val popped = remember { Animatable(0f) }
            // The Unit key runs the pop once per pin, not on every recomposition.
            LaunchedEffect(Unit) { popped.animateTo(1f, Motion.pinPop()) }
            val size = sizes[i]
            val pos = positions[i]
            // Pins appear as `count` grows; each one pops from 0 to 1 in
            // scale and alpha, centred on its placed position.
            StickerPin(
                text = sticker.en,
                modifier = Modifier
                    .testTag("photo-sticker-${sticker.id}")
                    .offset(x = (pos.x - size.width / 2f).dp, y = (pos.y - size.height / 2f).dp)
                    .onGloballyPositioned { bounds[sticker.id] = it.boundsInWindow() }
                    .graphicsLayer {
                        scaleX = popped.value
                        scaleY = popped.value
                        // If the pop spec overshoots, scale may pass 1, but alpha stays within
                        // 0..1.
                        alpha = popped.value.coerceIn(0f, 1f)
                    },
                state = if (tapped.value?.id == sticker.id) StickerPinState.SELECTED else state(sticker),
            ) {
                // Selection is set before onTap. While selected, the pin shows SELECTED whatever
                // state returns.
                tapped.value = sticker
                onTap(sticker)
            }
        }
    }
}
