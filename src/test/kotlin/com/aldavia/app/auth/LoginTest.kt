/*
 * Exercises SMS sign-in: the form's checks on consent, phone format and code length, the resend
 * countdown, and the invite-code path for an unregistered number. The countdown is moved by idling
 * the Robolectric main looper and then advancing the Compose main clock. The correct code is read
 * from the server's smsCodeFor record for the phone.
 */
package com.aldavia.app.auth

import android.os.Looper
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.aldavia.app.AppHarness
import com.aldavia.app.acceptPrivacy
import com.aldavia.app.fillLogin
import com.aldavia.app.hasTag
import com.aldavia.app.hasText
import com.aldavia.app.runApp
import com.aldavia.app.settle
import com.aldavia.app.settleUntil
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 2: sign in by SMS code. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @Test
    fun formChecksCountdownAndWelcome() = runApp {
        val phone = "13800138021"
        acceptPrivacy()
        settleUntil { hasTag("phone") }
        // The first tap leaves the agreement box unticked, so the consent error is the one
        // expected.
        onNodeWithText("登录").performClick()
        settle()
        onNodeWithText("请先阅读并同意用户协议和隐私政策").assertExists()
        // onNode fails unless exactly one toggleable node is on screen, which the test takes to be
        // the agreement checkbox.
        onNode(isToggleable()).performClick()
        // Seven digits are too short for a phone number and should bring up the format error.
        onNodeWithTag("phone").performTextInput("1380013")
        onNodeWithText("登录").performClick()
        settle()
        onNodeWithText("请输入正确的手机号").assertExists()
        onNodeWithTag("phone").performTextClearance()
        onNodeWithTag("phone").performTextInput(phone)
        // Five digits are one short of the six the code needs.
        onNodeWithTag("smsCode").performTextInput("12345")
        onNodeWithText("登录").performClick()
        settle()
        onNodeWithText("请输入 6 位短信验证码").assertExists()
        onNodeWithText("获取验证码").performClick()
        settleUntil { hasText("60s 后重试") }
        // Idling 59 s takes the label from 60s to 1s; the extra 300 ms on the Compose clock lets
        // the new label be drawn.
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS)
        mainClock.advanceTimeBy(300)
        settleUntil { hasText("1s 后重试") }
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
        mainClock.advanceTimeBy(300)
        settleUntil { hasText("获取验证码") }
        onNodeWithTag("smsCode").performTextClearance()
        // The !! fails the test if the server recorded no code for this phone.
        onNodeWithTag("smsCode").performTextInput(AppHarness.server.smsCodeFor(phone)!!)
        onNodeWithText("登录").performClick()
        settleUntil { hasText("欢迎加入内测") }
        onNodeWithTag("tab-today").assertExists()
    }

    @Test
    fun inviteRequiredThenInvalidThenAccepted() = runApp {
        val phone = "17000000022"
        fillLogin(phone)
        settleUntil { hasText("这个手机号还没注册，请填写内测码") }
        // A made-up code comes first to see the rejection, then a fresh one from server.invite().
        onNodeWithTag("inviteCode").performTextInput("ZZZZ0000")
        onNodeWithText("登录").performClick()
        settleUntil { hasText("内测码无效或已被使用") }
        onNodeWithTag("inviteCode").performTextClearance()
        onNodeWithTag("inviteCode").performTextInput(AppHarness.server.invite())
        onNodeWithText("登录").performClick()
        settleUntil { hasTag("tab-today") }
    }
}
