package com.aldavia.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import com.aldavia.app.archive.DayText
import com.aldavia.domain.ContractJson
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.PhotoScene
import java.io.ByteArrayInputStream
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Photo → words jobs from MainActivity, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class PhotoJobsTest {
    private fun SkikoComposeUiTest.tap(tag: String) { onNodeWithTag(tag).performClick(); settle() }

    /** Picks a photo through the capture screen's picker: [bytes], or a uri that cannot be read. */
    private fun SkikoComposeUiTest.pick(activity: Activity, bytes: ByteArray?) {
        val uri = Uri.parse("content://photos/${bytes?.size}")
        bytes?.let { shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(it)) }
        tap("importPhoto")
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Takes a photo with the camera stand-in, finishes it and comes back from the coach. */
    private fun SkikoComposeUiTest.shoot(activity: Activity) {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        tap("openCamera")
        tap("shutter")
        settleUntil { hasTag("captureDone") }
        tap("captureDone")
        settleUntil { hasText("这张照片想说点什么？") }
        back()
        // Milestones earned by the photo are celebrated once back on the tab.
        while (hasText("收下")) { onNodeWithText("收下").performClick(); settle() }
    }

    private fun SkikoComposeUiTest.hasPart(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun SkikoComposeUiTest.back() { onNode(hasContentDescription("返回")).performClick(); settle() }

    private fun SkikoComposeUiTest.tagged(prefix: String) = onAllNodes(SemanticsMatcher("tag $prefix*") {
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(prefix) == true
    }).fetchSemanticsNodes()

    private fun SkikoComposeUiTest.firstTag(prefix: String) = tagged(prefix).firstOrNull()?.config?.get(SemanticsProperties.TestTag)

    @Test
    fun capture() = runApp { activity ->
        signIn("13900000001")
        // Without the camera permission the shutter says so.
        shadowOf(activity.application).denyPermissions(Manifest.permission.CAMERA)
        tap("openCamera")
        tap("shutter")
        onNodeWithText("需要相机权限才能拍照").assertExists()
        // Picked photos: unreadable, too large.
        pick(activity, null)
        settleUntil { hasText("这张照片读不出来，换一张试试") }
        pick(activity, ByteArray(30 * 1024 * 1024 + 1))
        settleUntil { hasText("这张照片太大了，换一张试试") }
        pick(activity, "not a photo".toByteArray())
        settleUntil { hasText("这张照片读不出来，换一张试试") }
        tap("captureClose")
        // Granted: the shutter's frame goes to recognition; the day's quota is spent, so retries run out.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        AppHarness.server.dailyPhotoLimit = 0
        try {
            tap("openCamera")
            tap("shutter")
            settleUntil { hasText("今天的识别额度已用完，明天 0 点恢复") }
            tap("captureRetry")
            settleUntil { hasText("今天的识别额度已用完，明天 0 点恢复") && hasTag("captureRetry") }
            tap("captureRetry")
            settleUntil { hasText("这张照片试了好几次，换个角度重拍一张吧") }
            assertFalse(hasTag("captureRetry"))
        } finally {
            AppHarness.server.dailyPhotoLimit = 20
        }
        // Retake and shoot again: stickers show, done opens the coach.
        tap("retake")
        tap("shutter")
        settleUntil { hasTag("captureDone") }
        // The pins stand on the photo.
        val photo = onNodeWithTag("capturedPhoto").fetchSemanticsNode().boundsInRoot
        val pins = tagged("photo-sticker-")
        assertTrue(pins.isNotEmpty() && pins.all { photo.contains(it.boundsInRoot.center) })
        tap("captureDone")
        settleUntil { hasText("这张照片想说点什么？") }
    }

    /** Today: the day's entries and hero, the daily-word card, today's practice, then week strip and month grid. */
    @Test
    fun today() = runApp { activity ->
        signIn("13900000002")
        shoot(activity)
        val today = LocalDate.now(ZoneId.of("Asia/Shanghai"))
        settleUntil { hasTag("hero") && hasTag("photoCard") && hasTag("todayTalk") }
        onNodeWithText("今天拍的 · 1 张").assertExists()
        onNodeWithTag("photo-date-$today", useUnmergedTree = true).assertExists()
        onNode(hasText("每日一词", substring = true)).performClick()
        settleUntil { hasText("每日一词") }
        back()
        tap("todayTalk")
        settleUntil { hasTag("talk-messages") }
        back()
        tap("hero")
        settleUntil { hasText("今日海报") }
        back()
        tap("photoCard")
        settleUntil { hasTag("photoFrame") }
        back()
        // Month grid: last month's 15th has no photos; the week strip then follows the picked day.
        tap("monthToggle")
        onNode(hasContentDescription("上个月")).performClick(); settle()
        val day = today.withDayOfMonth(15).minusMonths(1)
        onNode(hasContentDescription(DayText.monthDay(day))).performClick(); settle()
        onNodeWithText("这天没有拍照").assertExists()
        onNodeWithText("收起 ▴").performClick(); settle()
        val other = if (day.dayOfWeek == DayOfWeek.MONDAY) day.plusDays(1) else day.minusDays(1)
        onNode(hasContentDescription(DayText.monthDay(other))).performClick(); settle()
        onNodeWithText("${ChronoUnit.DAYS.between(other, today)} 天前", substring = true).assertExists()
        // "再练一个" goes to the speaking tab.
        tap("practiceAgain")
        settleUntil { hasTag("coach-home") }
    }

    /** Photo detail of a two-shot burst: pins and definition card (heard), switching, changing the scene, deleting. */
    @Test
    fun photoDetail() = runApp { activity ->
        signIn("13900000003")
        shoot(activity)
        shoot(activity)
        settleUntil { hasText("今天拍的 · 2 张") }
        tap("photoCard")
        settleUntil { hasPart("张合并") && firstTag("photo-sticker-") != null }
        tap(firstTag("photo-sticker-")!!)
        // The card says the word as it opens.
        settleUntil { hasTag("sticker-definition-card") && onAllNodes(hasContentDescription("停止朗读")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("sticker-definition-scrim").performTouchInput { click(topLeft + Offset(8f, 8f)) }; settle()
        // The second shot of the burst gets the new scene: it leaves the burst.
        assertFalse(hasTag("sticker-definition-card"))
        onAllNodes(hasContentDescription("拍的那张", substring = true))[1].performClick(); settle()
        // The second shot is the day's hero: its menu says so.
        onNode(hasContentDescription("更多")).performClick(); settle()
        onNodeWithText("今日主角").assertExists()
        onNodeWithText("改场景").performClick(); settle()
        tap("choose-scene-other")
        settleUntil { hasPart("已移到「") && !hasPart("张合并") }
        val entries = File(activity.filesDir, "Accounts").walk().filter { it.name == "entry.json" }
            .map { ContractJson.json.decodeFromString(DiaryEntry.serializer(), it.readText()) }.sortedBy { it.createdAt }.toList()
        assertEquals(listOf(false, true), entries.map { it.scene == PhotoScene.OTHER })
        // Deleting the shown photo leaves the view and the day.
        onNode(hasContentDescription("更多")).performClick(); settle()
        onNodeWithText("删除这张照片").performClick(); settle()
        onNodeWithText("删除").performClick()
        settleUntil { hasText("已删除这张照片") && hasText("今天拍的 · 1 张") }
    }

    /** Album: the scenes grid, a scene's detail, its photo and word. */
    @Test
    fun album() = runApp { activity ->
        signIn("13900000004")
        shoot(activity)
        tap("tab-album")
        assertTrue(hasTag("lockedScene"))
        val scene = onNodeWithTag("sceneCard").fetchSemanticsNode().config[SemanticsProperties.ContentDescription][0].substringBefore("，")
        tap("sceneCard")
        settleUntil { hasTag("sceneDetail") }
        onAllNodes(androidx.compose.ui.test.hasText(scene) and hasClickAction())[0].performClick()
        settleUntil { hasTag("photoFrame") }
        back()
        tap(firstTag("sceneWord-")!!)
        settleUntil { hasTag("wordDetail") }
    }

    /** Words: the bank with its filters, a word's detail with its sighting, marking it known. */
    @Test
    fun words() = runApp { activity ->
        signIn("13900000005")
        shoot(activity)
        tap("tab-album")
        tap("albumWords")
        settleUntil { hasTag("wordBank") }
        val row = firstTag("wordRow-")!!
        tap("filter-MASTERED")
        assertFalse(hasTag(row))
        tap("filter-NEW")
        tap(row)
        settleUntil { hasTag("wordDetail") && hasTag("seenCard") && firstTag("seenPhoto-") != null }
        tap(firstTag("seenPhoto-")!!)
        settleUntil { hasTag("photoFrame") }
        back()
        tap("knownButton")
        settleUntil { hasText("已标为认识 ✓") }
        back()
        tap("filter-MASTERED")
        settleUntil { hasTag(row) }
        tap("filter-NEW")
        assertFalse(hasTag(row))
    }
}
