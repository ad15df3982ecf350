package com.aldavia.designsystem

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * Three brand font families — semantic names so call sites read declaratively.
 * Loaded once from res/font/ and shared across the whole UI tree.
 */
object TpFonts {
    /** Nunito SemiBold/ExtraBold. */
    val nunito: FontFamily = FontFamily(
        Font(AldaViaFont.NUNITO_SEMIBOLD.res, FontWeight.SemiBold),
        Font(AldaViaFont.NUNITO_EXTRABOLD.res, FontWeight.ExtraBold),
    )

    /** Lora Medium/SemiBold. */
    val lora: FontFamily = FontFamily(
        Font(AldaViaFont.LORA_MEDIUM.res, FontWeight.Medium),
        Font(AldaViaFont.LORA_SEMIBOLD.res, FontWeight.SemiBold),
    )

    /** DM Serif Display Regular. */
    val dmSerif: FontFamily = FontFamily(
        Font(AldaViaFont.DM_SERIF_DISPLAY.res),
    )
}
