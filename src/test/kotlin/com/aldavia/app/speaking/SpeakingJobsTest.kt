/*
 * Runs the speaking features end to end. It covers the catalog and an empty quota, and scene words
 * with a refused microphone, scoring and retry. It covers a chat with Sam: typed and spoken turns,
 * message actions, recall and delete, and temporary chats. It also covers voice and speed
 * settings, a coach started from a photo, and a scene dialog with warm-up and review. Spoken takes
 * come from micSays, which feeds synthetic audio to the shadow AudioRecord at real-time pace, so
 * say() must sleep long enough for the voiced stretches to be read. await wraps settleUntil with a
 * 15 s default and prints the semantics tree before failing.
 */
package com.aldavia.app.speaking

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import com.aldavia.app.AldaViaApp
import com.aldavia.app.AppHarness
import com.aldavia.app.runApp
import com.aldavia.app.settle
import com.aldavia.app.settleUntil
import com.aldavia.app.signIn
import com.aldavia.persistence.TalkSettings
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The speaking jobs from MainActivity, signed in against the stand-in server and the SDK stand-in. */
@RunWith(RobolectricTestRunner::class)
class SpeakingJobsTest {
    /**
     * Counts nodes containing the text as a substring, so several matches do not fail the check as
     * onNodeWithText would.
     */
    private fun SkikoComposeUiTest.shows(text: String) = onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /**
     * ms defaults to 15 000; done lets a caller wait on another condition, while text still names
     * the wait in the failure.
     */
    private fun SkikoComposeUiTest.await(text: String, ms: Long = 15_000, done: () -> Boolean = { shows(text) }) = try {
        settleUntil(ms) { done() }
    } catch (e: IllegalStateException) { dump(); throw AssertionError("no \"$text\"", e) }

    /**
     * Prints each root's unmerged tree depth-first as tags (#), texts and content descriptions
     * (cd:), one line per root.
     */
    private fun SkikoComposeUiTest.dump() = onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { root ->
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode): List<String> = listOfNotNull(
            n.config.getOrNull(SemanticsProperties.TestTag)?.let { "#$it" }, n.config.getOrNull(SemanticsProperties.Text)?.joinToString(),
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString()?.let { "cd:$it" }) + n.children.flatMap(::walk)
        println("SCREEN: " + walk(root).joinToString(" | "))
    }

    /** Accepts the progress celebrations that show once practice is over. */
    private fun SkikoComposeUiTest.takeCelebrations() {
        // A tap may reveal the next celebration, so the loop runs until none is shown.
        while (shows("收下")) { onNodeWithText("收下").performClick(); settle() }
    }

    /** Taps through the node's click action (items of the lazy lists may lie below the fold). */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /** Signs in as [phone] with the microphone granted and opens the speaking tab. */
    private fun SkikoComposeUiTest.openSpeaking(phone: String, mic: Boolean = true) {
        // Granted before sign-in so a take needs no prompt; with mic false, the caller answers the
        // permission request itself.
        if (mic) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        signIn(phone)
        onNodeWithTag("tab-speaking").performClick()
        // The scene-dialog heading marks the tab as loaded.
        await("场景对话")
    }

    /** One tap-to-talk take of [words] voiced stretches, stopped by a second tap when [tapStop]. */
    private fun SkikoComposeUiTest.say(words: Int, button: SemanticsNodeInteraction, tapStop: Boolean = true) {
        // The source is set before the tap, so recording reads the new pattern from its first
        // sample.
        micSays(words)
        // A tap on a busy button is dropped: wait until it takes taps and, before a stop tap, until the take runs.
        settleUntil { SemanticsProperties.Disabled !in button.fetchSemanticsNode().config }
        button.performClick()
        settle()
        if (tapStop) {
            // The content description switching to stop-recording shows the take is running.
            settleUntil { button.fetchSemanticsNode().config.getOrNull(SemanticsProperties.ContentDescription)?.contains("停止录音") == true }
            // Each word is 0.4 s voiced plus a 0.3 s gap, 0.7 s in all, with 300 ms more so the
            // last stretch is read; for 3 words this sleeps 2 400 ms.
            Thread.sleep(words * 700L + 300)
            settle()
            // The second tap stops the take.
            button.performClick()
        }
        settle()
    }

    @Test fun speakingHomeListsTheCatalogAndAnEmptyQuotaBlocksTheMic() = runApp {
        // Zero daily characters leaves no quota; the finally puts back 3000 for later tests.
        AppHarness.server.speakDailyChars = 0
        try {
            openSpeaking("13900000101")
            await("出行")
            assertTrue(shows("美食") && shows("咖啡馆"))
            onNodeWithTag("scene-category-travel").performClick()
            settle()
            assertTrue(shows("机场") && shows("旅行"))
            // Picking the travel category hides the food scenes.
            assertFalse(shows("咖啡馆"))
            await("明天 0 点恢复")
            onNodeWithTag("coach-start").assertIsNotEnabled()
            onNodeWithTag("samCard").tap()
            await("今天的口语额度用完了，明天 0 点恢复")
            onNodeWithContentDescription("剩余口语额度 0%").assertExists()
            // While quota is zero, the coach start and the chat microphone are both disabled.
            onNodeWithTag("tap-to-talk").assertIsNotEnabled()
        } finally {
            AppHarness.server.speakDailyChars = 3000
        }
    }

    @Test fun sceneWordIsRecordedScoredAndRetried() = runApp { activity ->
        openSpeaking("13900000102", mic = false)
        onNodeWithTag("speakingScene-food").tap()
        await("常用词")
        // A new user expands the list to reach the scene's second dialog.
        assertFalse(shows("美食：芒果和酸奶"))
        onNodeWithText("展开").performClick()
        await("美食：芒果和酸奶")
        onNodeWithText("常用词").performClick()
        await("apple")
        // The host refuses the microphone: that card's mic is blocked with its message.
        onAllNodesWithTag("tap-to-talk")[0].performClick()
        settle()
        // The recorded request is answered by calling onRequestPermissionsResult directly with
        // DENIED.
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        await("需要麦克风权限")
        // Granting now lets another card record.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Three stretches for one short word: a slow take scores low; the take ends on silence.
        say(3, onAllNodesWithTag("tap-to-talk")[1], tapStop = false)
        await("分 · 查看发音")
        // Reads the score line's text; single() expects one text value on the node.
        val first = onNode(hasText("分 · 查看发音", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        // The text is passed as the message, so a failure shows the score it got.
        assertFalse(first, first.startsWith("100 "))
        // One stretch suits the short word, and a full 100 is expected.
        say(1, onAllNodesWithTag("tap-to-talk")[1], tapStop = false)
        await("100 分 · 查看发音")
        onNodeWithText("100 分 · 查看发音").performClick()
        settle()
        onNodeWithTag("phoneme-sheet").assertExists()
    }

    @Test fun talkWithSamSavedAndTemporary() = runApp {
        openSpeaking("13900000105")
        onNodeWithTag("samCard").tap()
        await("Hi, I'm Sam")
        // A typed turn: Sam answers, the more natural version shows by itself.
        onNodeWithContentDescription("打字").performClick()
        settle()
        onNodeWithTag("talk-input").performTextInput("i like my apple")
        settle()
        onNodeWithText("发送").performClick()
        // Both Sam's reply and the corrected typed line must appear with no further taps.
        await("Oh, an apple!")
        await("I like my apple.")
        // Message actions on Sam's line: look up a word, translate, replay, hint.
        val line = hasText("Oh, an apple!", substring = true)
        // More than two children means word links have appeared on Sam's line; while the line is
        // missing or duplicated the count is 0.
        await("word links") { (onAllNodes(line).fetchSemanticsNodes().singleOrNull()?.children?.size ?: 0) > 2 }
        // Child 2 is taken as a word link, and tapping it opens the lookup card.
        onNode(line).onChildren()[2].performClick()
        settleUntil { onAllNodes(hasTestTag("lookup-card")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("lookup-card").assertExists()
        onNodeWithText("关闭").performClick()
        settle()
        onAllNodesWithText("翻译").onLast().performClick()
        await("苹果")
        val played = AtomicInteger()
        // Counts bytes written to AudioTrack, proving that replay produced sound.
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        // onLast picks the newest read-aloud button, the one on Sam's latest line.
        onAllNodesWithContentDescription("朗读").onLast().performClick()
        settleUntil { played.get() > 0 }
        onNodeWithTag("message-hint").performClick()
        await("Check out this apple!")
        onNodeWithText("我来说").performClick()
        settle()
        // A spoken turn gets scored.
        say(3, onNodeWithTag("tap-to-talk"))
        await("发音 ")
        // Two natural-version cards, one per user turn, and no pending reply mean Sam has answered
        // the spoken turn as well.
        await("second reply") { onAllNodes(hasTestTag("natural-card")).fetchSemanticsNodes().size == 2 && !shows("正在回复…") }
        // Recall one's own message, delete the other.
        val ownLine = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
        val typedLine = ownLine and hasAnyDescendant(hasText("i like my apple"))
        // The first line may have scrolled above the list's top.
        onNodeWithTag("talk-messages").performScrollToNode(typedLine)
        settle()
        onNode(typedLine).performSemanticsAction(SemanticsActions.OnLongClick)
        settle()
        onNodeWithText("撤回").performClick()
        await("you recalled a message")
        // onNode needs a single long-pressable line; once the typed line is recalled, that is the
        // spoken one.
        onNode(ownLine).performSemanticsAction(SemanticsActions.OnLongClick)
        settle()
        onNodeWithText("删除").performClick()
        // Deleting the spoken line removes its pronunciation score.
        settleUntil { !shows("发音 ") }
        // Saved: back home the card offers to go on; a temporary chat is not kept.
        onNodeWithContentDescription("返回").performClick()
        await("继续聊 ›")
        // Celebrations may cover the home screen once the chat ends.
        takeCelebrations()
        onNodeWithText("临时对话").performClick()
        await("临时对话 · 不保存")
        await("What would you like to talk about today?")
        onNodeWithContentDescription("返回").performClick()
        await("临时对话不会保存，确定离开？")
        // Confirming leaves, and the card still offers to continue the saved chat.
        onNodeWithText("离开").performClick()
        await("继续聊 ›")
    }

    @Test fun talkSettingsChooseVoiceAndSpeedWithPreview() = runApp { activity ->
        ShadowMediaPlayer.setMediaInfoProvider { _: DataSource -> ShadowMediaPlayer.MediaInfo(800, 0) }
        openSpeaking("13900000106")
        onNodeWithTag("samCard").tap()
        await("Hi, I'm Sam")
        onNodeWithContentDescription("对练设置").performClick()
        await("AI 的声音")
        onNodeWithTag("voiceChoice-david").performClick()
        settle()
        onNodeWithTag("voiceChoice-david").assertIsSelected()
        val audio = activity.getSystemService(AudioManager::class.java)
        // The second preview button is tapped.
        onAllNodesWithText("试听")[1].performClick()
        settle()
        // A recorded audio focus request shows the preview tried to play; no failure message may
        // follow.
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)
        assertFalse(shows("试听暂时失败"))
        onNodeWithText("1.2× 快").performClick()
        settle()
        val store = (activity.application as AldaViaApp).current!!.talkStore!!
        // Settings must persist as voice david at speed 1.2.
        settleUntil { store.state.value.settings == TalkSettings("david", 1.2) }
        onNodeWithContentDescription("返回").performClick()
        settle()
        // The chat header then shows David's avatar.
        onNodeWithTag("partnerAvatar-david").assertExists()
    }

    @Test fun coachFromAPhoto() = runApp { activity ->
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        openSpeaking("13900000104")
        onNodeWithTag("openCamera").performClick()
        settle()
        onNodeWithTag("shutter").performClick()
        settleUntil { onAllNodes(hasTestTag("captureDone")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("captureDone").performClick()
        await("这张照片想说点什么？")
        // One word is unclear: the coach offers meanings.
        say(1, onNodeWithTag("tap-to-talk"))
        await("你是想说……？")
        val played = AtomicInteger()
        ShadowAudioTrack.addAudioDataListener { _, data, _ -> played.addAndGet(data.size) }
        // Picks the first numbered meaning.
        onAllNodes(hasText("1. ", substring = true))[0].performClick()
        await("你的话，地道的英语")
        // The coach's rewrite must be read aloud, seen as bytes reaching AudioTrack.
        settleUntil { played.get() > 0 }
        // Two stretches answer the coach, and a coach-score node must follow.
        say(2, onNodeWithTag("tap-to-talk"))
        settleUntil { onAllNodes(hasTestTag("coach-score")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun sceneDialogWarmupLiveHintsAndReview() = runApp {
        openSpeaking("13900000103")
        // tap() is used instead of performClick, since the link may lie below the fold.
        onNodeWithText("去练 ›").tap()
        await("先热身 · 跟练 2 句")
        onNodeWithText("先热身 · 跟练 2 句").performClick()
        await("热身 1/2")
        // The warm-up take ends on silence, without a stop tap.
        say(4, onNodeWithTag("tap-to-talk"), tapStop = false)
        await("第 1 次尝试")
        onNodeWithText("下一句").performClick()
        await("热身 2/2")
        onNodeWithText("跳过").performClick()
        await("Hey! Look at the apple over there.")
        onNodeWithTag("message-hint").performClick()
        await("Check out this apple!")
        onNodeWithText("我来说").performClick()
        settle()
        onNodeWithText("打字").performClick()
        settle()
        // Three typed lines complete the dialog; each waits until the reply indicator is gone
        // before the next is typed.
        for (line in listOf("i can see the apple", "the bread looks fresh", "i feel very happy")) {
            onNode(hasSetTextAction()).performTextInput(line)
            settle()
            onNodeWithText("发送").performClick()
            settleUntil { !shows("正在回复…") }
        }
        await("最值得改的一句")
        // Waits for the finish button to be enabled, not only present.
        settleUntil { onAllNodes(hasText("完成") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // The review lets the progress celebrations show.
        takeCelebrations()
        onNodeWithText("跟读这句").performClick()
        // Shadowing the chosen sentence opens a one-line practice round.
        await("再练一遍 1/1")
    }
}
