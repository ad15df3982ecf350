/*
 * Holds a single shared composable lambda that draws its text argument as white, 14sp, centered
 * text spanning the full width, with 18dp of top padding and a minimum height of 22dp.
 */
package com.aldavia.app.capture

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object CaptureScreenSingletons {
    /**
     * Because the lambda lives in an object, every caller reuses the same instance instead of
     * building a new one.
     */
    @Suppress("ComposableNaming", "FunctionNaming")
    val lambda371976543: @Composable (String) -> Unit = { text: String ->
        BasicText(
            text, Modifier.fillMaxWidth().padding(top = 18.dp).heightIn(min = 22.dp),
            style = TextStyle(color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center))
    }
}
