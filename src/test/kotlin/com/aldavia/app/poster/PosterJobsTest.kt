/*
 * Walks the daily poster from a camera photo to the journal in one long scenario. It captures and
 * keeps a photo, opens its poster, and changes the word speed. It saves the poster to the gallery,
 * shares through a missing and an installed app, and stores it in the journal. It then checks page
 * numbering and the retry limit on an unrecognised photo. The later steps save copies of the first
 * entry through the app's services object and push poster routes directly, so they depend on the
 * single entry made earlier.
 */
package com.aldavia.app.poster

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.aldavia.app.AldaViaApp
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.RootTab
import com.aldavia.app.hasTag
import com.aldavia.app.hasText
import com.aldavia.app.runApp
import com.aldavia.app.settle
import com.aldavia.app.settleUntil
import com.aldavia.app.signIn
import com.aldavia.media.PlaybackFocus
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The daily poster from MainActivity, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PosterJobsTest {
    /**
     * Clicks the tagged node and settles, for tags tapped once.
     */
    private fun SkikoComposeUiTest.tap(tag: String) { onNodeWithTag(tag).performClick(); settle() }

    /** A photo taken with the camera: its poster, the speed menu, gallery, share, the journal with its page number; errors and the attempt limit. */
    @Test
    fun dailyPosterFromAPhoto() = runApp { activity ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        signIn("13800138104")
        val services = (activity.application as AldaViaApp).current!!
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("openCamera")
        tap("shutter")
        settleUntil { hasTag("captureDone") }
        settle(2_000)
        tap("captureDone")
        settleUntil { hasText("这张照片想说点什么？") }
        // The caption prompt is left without speaking; the keep button must then be on screen.
        onNodeWithContentDescription("返回").performClick()
        settle()
        onNodeWithText("收下").performClick()
        settle()
        onNodeWithText("看海报 ›").performClick()
        settleUntil { hasText("my page No.1", substring = true) }
        // Long-press a word: the speed menu; 0.8× is kept and the word is read again at it.
        val word = services.entries.single().stickers.first().en
        onNodeWithText(word).performSemanticsAction(SemanticsActions.OnLongClick)
        settle()
        assertTrue(hasTag("poster-speed-menu"))
        onNodeWithText(speedLabel(0.8)).performClick()
        settleUntil { PlaybackFocus.current.value?.text == word }
        assertFalse(hasTag("poster-speed-menu"))
        // The chosen speed is stored as the string 0.8 under speed in poster_ui.
        assertEquals("0.8", activity.getSharedPreferences("poster_ui", 0).getString("speed", null))
        // Save to the gallery.
        onNodeWithContentDescription("保存到相册").performClick()
        settleUntil { hasText("已保存到系统相册") }
        // Any content-resolver insert with MIME type image/jpeg counts as the gallery save.
        assertTrue(shadowOf(activity.contentResolver).insertStatements.any { it.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE) == "image/jpeg" })
        // Share: 小红书 is not installed, 微信 is.
        shadowOf(activity.application).checkActivities(true)
        shadowOf(activity.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(PosterShareTarget.WECHAT.packageName),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = PosterShareTarget.WECHAT.packageName; name = "Share" } })
        onNodeWithContentDescription("分享").performClick()
        settle()
        onNodeWithText("小红书").performClick()
        // The missing app yields a message instead of a launch.
        settleUntil { hasText("没有安装小红书") }
        onNodeWithContentDescription("分享").performClick()
        settle()
        onNodeWithText("微信").performClick()
        settleUntil { shadowOf(activity).peekNextStartedActivity()?.`package` == PosterShareTarget.WECHAT.packageName }
        val send = shadowOf(activity).nextStartedActivity
        assertEquals("image/jpeg", send.type)
        // The shared Uri's last path segment names a file under cacheDir/share; its first bytes
        // must be the JPEG start marker 0xFF 0xD8, which is -1, -40 as signed bytes.
        val jpeg = File(activity.cacheDir, "share/" + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment).readBytes()
        assertEquals(listOf<Byte>(-1, -40), jpeg.take(2))
        // Into the journal: the entry is marked saved, so the next unsaved poster is page 2.
        onNodeWithText("存进手账本").performClick()
        settleUntil { hasText("这一页 📖", substring = true) }
        val saved = services.entries.single()
        assertTrue(saved.savedPoster)
        // A copy with a new id and savedPoster false is numbered after the one saved entry, so it
        // shows page 2.
        val next = saved.copy(id = UUID.randomUUID(), savedPoster = false)
        runBlocking { services.save(next) }
        services.navigation.push(RootTab.TODAY, ArchiveRoute.Poster(next.id))
        settleUntil { hasText("my page No.2", substring = true) }
        // A photo the server never recognised: its error shows with a retry until the fourth attempt hits the limit.
        val unknown = next.copy(id = UUID.randomUUID(), poster = null)
        runBlocking { services.save(unknown) }
        services.navigation.push(RootTab.TODAY, ArchiveRoute.Poster(unknown.id))
        // Three failures each offer a retry; the fourth attempt shows LIMIT_MESSAGE and the retry
        // button is gone.
        repeat(3) {
            settleUntil { hasText("这张照片还没识别成功，请重新拍一张") }
            onNodeWithText("再试一次").performClick()
        }
        settleUntil { hasText(PosterModel.LIMIT_MESSAGE) }
        assertFalse(hasText("再试一次"))
    }

    /**
     * Counts matches instead of requiring one node, so text that appears several times still
     * passes.
     */
    private fun SkikoComposeUiTest.hasText(text: String, substring: Boolean) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
}
