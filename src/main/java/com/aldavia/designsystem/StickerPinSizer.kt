/*
 * Predicts a StickerPin's size in dp without composing it. It measures the label on one line with
 * the shared sticker style, then adds the pill's padding. It can be built from a Compose
 * TextMeasurer and Density, or from an Android Context outside composition.
 */
package com.aldavia.designsystem

import android.content.Context
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.createFontFamilyResolver
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class StickerPinSizer(
    private val measurer: TextMeasurer,
    private val density: Density,
) {
    /**
     * Density comes from the display density and the font scale, so sp text follows the user's
     * font size setting. Layout direction is fixed left-to-right.
     */
    constructor(context: Context) : this(
        measurer = TextMeasurer(
            defaultFontFamilyResolver = createFontFamilyResolver(),
            defaultDensity = Density(context.resources.displayMetrics.density, context.resources.configuration.fontScale),
            defaultLayoutDirection = LayoutDirection.Ltr,
        ),
        density = Density(context.resources.displayMetrics.density, context.resources.configuration.fontScale),
    )

    /**
     * This uses the default non-known style. The 20 and 7 match StickerPin's 10+10 and 3+4
     * padding. Example: a text 60×20px at density 2 gives Size(50f, 17f), in dp rather than
     * pixels.
     */
    fun size(text: String): Size {
        val measured = measurer.measure(
            text,
            stickerTextStyle(),
            softWrap = false,
            maxLines = 1,
        )
        return Size(
            width = with(density) { measured.size.width.toDp().value } + 20f,
            height = with(density) { measured.size.height.toDp().value } + 7f,
        )
    }
}
