package com.aldavia.app

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runSkikoComposeUiTest
import androidx.compose.ui.unit.Density
import com.aldavia.server.AldaViaServer
import org.robolectric.Robolectric

/** What the job tests share: the stand-in server with its settings, MainActivity on a phone-sized screen. */
object AppHarness {
    /** Started once per Robolectric sandbox; its settings point the app at it. */
    val server: AldaViaServer by lazy { AldaViaServer().apply { start() } }

    fun launch(): MainActivity {
        // The settings are JVM-wide while each sandbox has its own server: point them at this one every time.
        server.settings.forEach(System::setProperty)
        // Native graphics' JNI buffer classes are looked up on first use; from a worker thread that lookup can
        // abort the JVM ("Class not found: java/nio/FloatBuffer"), so the test thread uses them first.
        android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(16))
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }
}

/** Runs [block] with MainActivity's content set and settled on a 1080x2340 px screen at density 2.625. */
@OptIn(ExperimentalTestApi::class)
fun runApp(block: SkikoComposeUiTest.(MainActivity) -> Unit) =
    runSkikoComposeUiTest(Size(1080f, 2340f), Density(2.625f)) {
        val activity = AppHarness.launch()
        setContent(activity.hostContent()!!)
        settle()
        block(activity)
    }

/** Accepts the privacy gate that shows on a fresh start. */
fun SkikoComposeUiTest.acceptPrivacy() {
    onNodeWithText("同意并继续").performClick()
    settle()
}

/** True when a node with [tag] is shown. */
fun SkikoComposeUiTest.hasTag(tag: String) = onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

/** True when a node with [text] is shown. */
fun SkikoComposeUiTest.hasText(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()

/**
 * Fills the login form with [phone], the stand-in's SMS code for it and the agreement, and taps 登录
 * (from the privacy gate when it shows); waits for the login screen first.
 */
fun SkikoComposeUiTest.fillLogin(phone: String, invite: String = "") {
    if (hasText("同意并继续") && !hasTag("phone")) acceptPrivacy()
    settleUntil { hasTag("phone") }
    onNodeWithTag("phone").performTextInput(phone)
    settle()
    onNodeWithText("获取验证码").performClick()
    settleUntil { AppHarness.server.smsCodeFor(phone) != null }
    onNodeWithTag("smsCode").performTextInput(AppHarness.server.smsCodeFor(phone)!!)
    if (invite.isNotEmpty()) onNodeWithTag("inviteCode").performTextInput(invite)
    onNode(isToggleable()).performClick()
    settle()
    onNodeWithText("登录").performClick()
}

/** From a fresh start: accepts privacy, signs in through the real login screen and waits for RootView's tabs. */
fun SkikoComposeUiTest.signIn(phone: String = "13800138000") {
    fillLogin(phone)
    settleUntil { hasTag("tab-today") }
}
