/*
 * Drives the app through the gates between sign-in and the journal by changing fields on the
 * shared server object and then checking how the screens react. Each test sets one server field,
 * runs the app, and restores the field in a finally block: consent version back to beta-1, an
 * empty notice, minimum version 0.1.0, and the /v1/me failure removed. Later tests in the same JVM
 * see whatever is left on the server, so that restore is needed.
 */
package com.aldavia.app.auth

import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.aldavia.app.AppHarness
import com.aldavia.app.acceptPrivacy
import com.aldavia.app.fillLogin
import com.aldavia.app.hasTag
import com.aldavia.app.hasText
import com.aldavia.app.runApp
import com.aldavia.app.settle
import com.aldavia.app.settleUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 3: the gates between login and the journal. */
@RunWith(RobolectricTestRunner::class)
class GatesTest {
    /**
     * The server is shared through AppHarness with every test class, so a change made here stays
     * until it is put back.
     */
    private val server = AppHarness.server

    @Test
    fun consentReAskThenNoticeBannerDismissed() {
        // The consent version differs from the one restored below, and the test expects a consent
        // prompt after login and then the notice banner.
        server.consentVersion = "beta-2"
        server.notice = "今晚 23 点维护 10 分钟"
        try {
            runApp {
                fillLogin("13800138031")
                settleUntil { hasText("请阅读并同意当前版本的协议") }
                onNodeWithText("同意并继续").performClick()
                settleUntil { hasText("今晚 23 点维护 10 分钟") }
                onNodeWithText("关闭").performClick()
                settle()
                onNodeWithText("今晚 23 点维护 10 分钟").assertDoesNotExist()
            }
        } finally {
            server.consentVersion = "beta-1"
            server.notice = ""
        }
    }

    @Test
    fun accountInfoRetry() = runApp {
        // The failure is lifted before the retry tap so that the retry can succeed; the finally
        // also removes it if the wait times out.
        server.unavailable += "GET /v1/me"
        try {
            fillLogin("13800138032")
            settleUntil { hasText("需要获取账号信息后才能打开手账") && hasText("重试") }
        } finally {
            server.unavailable -= "GET /v1/me"
        }
        onNodeWithText("重试").performClick()
        settleUntil { hasTag("tab-today") }
    }

    @Test
    fun upgradeGateFromConfig() {
        // The test relies on 9.0.0 being above the running app's version, so the upgrade gate
        // shows right after privacy consent.
        server.minAppVersion = "9.0.0"
        try {
            runApp { activity ->
                acceptPrivacy()
                settleUntil { hasText("当前版本过旧，请到下载页更新后继续使用。") }
                onNodeWithText("前往下载页").performClick()
                settle()
                // nextStartedActivity pops the intent Robolectric recorded when the download
                // button started a view.
                val opened = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, opened.action)
                assertEquals("https://download.example/beta/", opened.dataString)
            }
        } finally {
            server.minAppVersion = "0.1.0"
        }
    }
}
