/*
 * Holds one fixed composable lambda that the talk screen uses as the final item of its lazy list.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.aldavia.designsystem.TpSpace

object ComposableSingletonsTalkScreen {
    /**
     * The talk-bottom test tag lets UI tests locate the list's end.
     */
    internal val `talkBottomSpacer`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.fillMaxWidth().height(TpSpace.tiny).testTag("talk-bottom"))
    }
}
