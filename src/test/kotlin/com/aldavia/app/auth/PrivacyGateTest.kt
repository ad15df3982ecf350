/*
 * Checks the privacy gate shown before anything else. Its two policy links open pages that close
 * by the back arrow or by system back. Declining asks once more, and only the exit choice finishes
 * the activity. Accepting leads to the login form and stores consent. tapLink clicks a link
 * embedded in a run of text: it asks the node for its text layout and taps the centre of a
 * character inside the link.
 */
package com.aldavia.app.auth

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import com.aldavia.app.hasTag
import com.aldavia.app.runApp
import com.aldavia.app.settle
import com.aldavia.app.settleUntil
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the privacy gate before anything else. */
@RunWith(RobolectricTestRunner::class)
class PrivacyGateTest {
    @Test
    fun policiesOpenAndCloseThenDeclineAndExit() = runApp { activity ->
        tapLink("《用户协议》")
        // Matches are counted instead of asserting a single node, because the title may appear in
        // several nodes.
        settleUntil { onAllNodes(hasText("AldaVia 用户协议", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithContentDescription("返回").performClick()
        settle()
        tapLink("《隐私政策》")
        settleUntil { onAllNodes(hasText("AldaVia 隐私政策", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // System back is used here instead of the arrow, so both ways of closing a page are
        // covered.
        activity.onBackPressed()
        settle()
        onNodeWithText("AldaVia 隐私政策", substring = true).assertDoesNotExist()
        onNodeWithText("不同意").performClick()
        settle()
        onNodeWithText("需要你的同意").assertExists()
        onNodeWithText("再看看").performClick()
        settle()
        onNodeWithText("不同意").performClick()
        settle()
        // Choosing to look again keeps the activity alive; only the exit button finishes it.
        assertFalse(activity.isFinishing)
        onNodeWithText("退出").performClick()
        settle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun acceptGoesOnToLogin() = runApp { activity ->
        onNodeWithText("同意并继续").performClick()
        settleUntil { hasTag("phone") }
        onNodeWithTag("phone").assertExists()
        // Consent must also be persisted, read back through a new PrivacyConsent on the activity.
        assertTrue(com.aldavia.app.privacy.PrivacyConsent(activity).accepted)
    }
}

/** Taps the link [text] inside the gate's body text, where its characters are laid out. */
internal fun SkikoComposeUiTest.tapLink(text: String) {
    val node: SemanticsNodeInteraction = onNodeWithText(text, substring = true)
    val layouts = mutableListOf<TextLayoutResult>()
    // GetTextLayoutResult fills the list with the node's layout; the !! fails if the node has no
    // such action.
    node.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
    // If the link is absent, indexOf gives -1 and start + 1 lands on character 0.
    val start = layouts[0].layoutInput.text.text.indexOf(text)
    // Using start + 1 aims past the link's opening bracket into its body; for a link at index 10,
    // the box of character 11 is tapped.
    val box = layouts[0].getBoundingBox(start + 1)
    node.performTouchInput { click(Offset(box.center.x, box.center.y)) }
    settle()
}
