package com.aldavia.app.album

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure

// Empty scene detail.
internal val sceneDetailEmptyItem: @Composable LazyItemScope.() -> Unit = {
    BasicText(
        "这个场景的照片都删掉了\n再拍一张就回来",
        modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = TpMeasure.emptyInset),
        style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size14, textAlign = TextAlign.Center, lineHeight = TpFontSize.size22)
    )
}
