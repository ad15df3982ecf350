/*
 * Holds the fixed poster colors in one shared object, read directly by poster UI such as the speed
 * menu.
 */
package com.aldavia.app.poster

import androidx.compose.ui.graphics.Color

/**
 * The poster palette: fixed poster-specific colors.
 */
object PosterStyle {
    /**
     * The speed menu paints every unselected speed label in this color.
     */
    val ink    = Color(0xFF3B2219)
    val red    = Color(0xFFA8323A)
    val soft   = Color(0xFF7A5A4C)
    val line   = Color(0xFFD9C5B1)
    val paper  = Color(0xFFF8F1E6)
    val screen = Color(0xFFE9E0D4)
    val dot    = Color(0xFFE7A7A9)
}
