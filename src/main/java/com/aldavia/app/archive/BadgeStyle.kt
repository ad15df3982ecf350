/*
 * Pairs each badge kind with its foreground and background colors from the Tp palette.
 */
package com.aldavia.app.archive

import androidx.compose.ui.graphics.Color
import com.aldavia.designsystem.Tp

enum class BadgeStyle(val foreground: Color, val background: Color) {
    NEW(Tp.ink, Tp.mine),
    OK(Tp.ok, Tp.okSoft),
    LINK(Tp.blue, Tp.blueSoft),
}
