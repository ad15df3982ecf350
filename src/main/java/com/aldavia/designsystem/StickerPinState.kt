/*
 * Pin states, each carrying the background color StickerPin fills with.
 */
package com.aldavia.designsystem

import androidx.compose.ui.graphics.Color

enum class StickerPinState(internal val background: Color) {
    NORMAL(Color.White),
    SELECTED(Tp.mine),
    KNOWN(Color(0xFFECE5DE)),
}
