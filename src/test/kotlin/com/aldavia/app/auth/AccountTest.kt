package com.aldavia.app.auth

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.aldavia.app.AppHarness
import com.aldavia.app.hasTag
import com.aldavia.app.hasText
import com.aldavia.app.runApp
import com.aldavia.app.settle
import com.aldavia.app.settleUntil
import com.aldavia.app.signIn
import com.aldavia.persistence.LocalProfile
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 4–6: the Me tab, profile edit, log out and account deletion. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @Test
    fun meTabProfileEditAndLogout() = runApp {
        signIn("13800138041")
        onNodeWithTag("tab-me").performClick()
        // The expected count is read from the server's dailyPhotoLimit rather than written as a
        // fixed number.
        settleUntil { hasText("照片今天还能识别 ${AppHarness.server.dailyPhotoLimit} 张") }
        onNodeWithText("🔥 0").assertExists()
        onNodeWithText("连续天数").assertExists()
        onNodeWithContentDescription("剩余口语额度 100%").assertExists()
        // 138****8041 is the signed-in number 13800138041 with its middle four digits masked.
        onNodeWithText("138****8041").assertExists()
        onNodeWithTag("profile-entry").performClick()
        settleUntil { hasText("个人信息") }
        // Picks the first animal whose emoji is not on screen yet, so the tap that follows is sure
        // to change the avatar.
        val (emoji, name) = LocalProfile.animals.first { !hasText(it.first) }
        onNodeWithText("换个头像").performClick()
        settle()
        onNodeWithContentDescription(name).performClick()
        // The picker's 取消 disappearing shows that the sheet has closed.
        settleUntil { !hasText("取消") }
        onNodeWithText(emoji).assertExists()
        onNodeWithText("昵称").performClick()
        settle()
        onNodeWithTag("nicknameInput").performTextClearance()
        settle()
        // Clearing the field must show the empty-name error and disable 保存 before any new text is
        // typed.
        onNodeWithText("昵称不能为空").assertExists()
        onNodeWithText("保存").assertIsNotEnabled()
        onNodeWithTag("nicknameInput").performTextInput("小明")
        settle()
        onNodeWithText("保存").performClick()
        settleUntil { hasText("昵称已更新") }
        onNodeWithText("小明 ›").assertExists()
        onNodeWithContentDescription("返回我的").performClick()
        settle()
        // The new nickname is checked again on the Me tab after going back.
        onNodeWithText("小明 ›").assertExists()
        // The button sits under the tab bar once scrolled to: tap it by its click action.
        onNodeWithText("退出登录").performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        settle()
        onNodeWithText("确认退出").performClick()
        settleUntil { hasTag("phone") }
    }

    @Test
    fun deletionInterruptedThenResumedFromWaitingScreen() = runApp { activity ->
        val server = AppHarness.server
        signIn("13800138042")
        onNodeWithTag("tab-me").performClick()
        settle()
        onNodeWithTag("profile-entry").performClick()
        settleUntil { hasTag("profile-end") }
        onNodeWithTag("profile-end").performScrollTo().performClick()
        settle()
        server.unavailable += "DELETE /v1/me"
        try {
            onNodeWithText("注销并删除手账").performClick()
            settleUntil { hasText("上次注销还没有确认完成。") }
        } finally {
            server.unavailable -= "DELETE /v1/me"
        }
        val accounts = File(activity.filesDir, "Accounts/server")
        // Files under Accounts/server must stay while deletion is unconfirmed. After 继续注销 leads
        // back to login, the folder must be empty or gone; orEmpty covers the null that list
        // returns for a missing folder.
        assertTrue(accounts.list().orEmpty().isNotEmpty())
        onNodeWithText("继续注销").performClick()
        settleUntil { hasTag("phone") }
        assertFalse(accounts.list().orEmpty().isNotEmpty())
    }
}
