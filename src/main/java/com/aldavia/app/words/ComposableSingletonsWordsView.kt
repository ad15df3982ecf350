/*
 * Provides two reusable lazy-list items for the words list: an empty-state prompt asking for a
 * photo, and an end marker.
 */
package com.aldavia.app.words

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.aldavia.designsystem.TpSpace

public object ComposableSingletonsWordsView {
  /**
   * The newline splits the prompt across two lines.
   */
  public val `lambda-1109621384`: @Composable LazyItemScope.() -> Unit = {
        EmptyWords("拍一张照片\n认出的词会出现在这里")
      }

  /**
   * A hairline-high spacer draws nothing, but its test tag lets UI tests find the list's end.
   */
  public val `lambda-596362243`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.fillMaxWidth().height(TpSpace.hairline).testTag("words-end"))
      }
}
