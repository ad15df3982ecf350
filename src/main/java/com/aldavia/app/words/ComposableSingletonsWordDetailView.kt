/*
 * Holds one reusable lazy-list item that tells the user every photo containing this word has been
 * deleted.
 */
package com.aldavia.app.words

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

/**
 * The lambda is stored in an object field, so it is built once instead of on every recomposition.
 */
object ComposableSingletonsWordDetailView {
  /**
   * The text fills the row's width so that TextAlign.Center can centre it; the vertical inset
   * comes from the design system.
   */
  val `lambda-1503767059`: @Composable LazyItemScope.() -> Unit = {
        BasicText(
            text = "这个词所在的照片都删掉了",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical =
                TpMeasure.emptyInset),
            style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size14, textAlign =
                TextAlign.Center),
        )
      }
}
