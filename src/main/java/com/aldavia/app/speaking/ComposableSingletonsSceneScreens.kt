/*
 * Holds fixed composable lambdas that the scene screens reuse as lazy-list items and card content.
 * sceneCardItem passes sceneCardContent into SceneCard, so the placeholder card text is defined
 * once.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpSpace

object ComposableSingletonsSceneScreens {
    internal val `sceneCategoryNotice`: @Composable LazyItemScope.() -> Unit = {
        SpeakText("这个分类的场景即将开放", 17, Tp.soft)
    }
    /**
     * The speaking-end test tag lets UI tests find the list's last item and check that scrolling
     * reached the end.
     */
    internal val `sceneEndSpacer`: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.fillMaxWidth().height(TpSpace.hairline).testTag("speaking-end"))
    }
    internal val `sceneCardContent`: @Composable ColumnScope.() -> Unit = {
        SpeakText("即将开放", 22)
        SpeakText("先练练常用词吧", 15, Tp.soft)
    }
    /**
     * sceneCardContent needs a ColumnScope receiver, so SceneCard's content lambda must supply
     * one, and its two texts stack vertically.
     */
    internal val `sceneCardItem`: @Composable LazyItemScope.() -> Unit = {
        SceneCard { sceneCardContent() }
    }
}
