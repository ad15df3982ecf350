/*
 * Covers the progress features reached from the main activity. Practice is written straight into
 * the progress store, and the test checks the milestone and make-up celebrations it triggers, the
 * Me card and the full progress page. It also covers the weekly summary image and the daily word
 * page. Expected date-dependent text is computed from the same store state and Beijing date, so no
 * weekday is hard-coded.
 */
package com.aldavia.app.progress

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.aldavia.app.AldaViaApp
import com.aldavia.app.MainActivity
import com.aldavia.app.hasText
import com.aldavia.app.runApp
import com.aldavia.app.settle
import com.aldavia.app.settleUntil
import com.aldavia.app.signIn
import com.aldavia.domain.Encouragement
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WordKey
import com.aldavia.domain.WordScore
import com.aldavia.media.PlaybackFocus
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** Progress, weekly summary and daily word from MainActivity, signed in against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class ProgressJobsTest {
    /**
     * The !! fails if there are no signed-in services yet, so call this only after signIn.
     */
    private fun services(activity: MainActivity) = (activity.application as AldaViaApp).current!!

    /** Practice two days ago and today: the make-up and the earned milestones celebrate; the Me card and the progress page sum it up. */
    @Test
    fun progressCelebratesAndSumsUp() = runApp { activity ->
        signIn("13800138101")
        val store = services(activity).progressStore!!
        // The practice below is written only after milestone set-up has run.
        settleUntil { store.state.value.meta.milestonesInitialized }
        val today = services(activity).beijingToday
        runBlocking {
            // Photos two days ago and today leave yesterday empty; the test expects a make-up to
            // fill it for a three-day streak, plus a 92 sentence score with apple at 95.
            store.photo(today.minusDays(2))
            store.photo(today)
            store.score(today, "I like the apple", SentenceScore(92, listOf(WordScore("apple", 95))), true, false)
        }
        settle()
        onNodeWithText("补签成功！连续 3 天保住了").assertExists()
        onNodeWithText("好的").performClick()
        settle()
        val earned = mutableListOf<String>()
        // Each celebration is accepted in turn, and the milestone tags it shows are collected
        // before the tap.
        while (hasText("收下")) {
            earned += onAllNodes(SemanticsMatcher("sticker") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("milestone-") == true }, true)
                .fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }
            onNodeWithText("收下").performClick()
            settle()
        }
        // The animated tag is dropped; the earned milestones must be first photo, 3-day streak and
        // score 90, in that order.
        assertEquals(listOf("photo-1", "streak-3", "score-90"), earned.map { it.removePrefix("milestone-") }.filter { it != "animated" })
        onNodeWithTag("tab-me").performClick()
        settle()
        // The line and the make-up note follow the weekday (two days ago may fall in last week).
        val data = store.state.value
        // The expected line is computed from the same state and date, so it matches whatever
        // weekday today is.
        onNodeWithText(Encouragement.text(data, today)).assertExists()
        onNodeWithText("92").assertExists()
        // Yesterday is the made-up day, labelled by its date.
        onNodeWithContentDescription("${today.minusDays(1)} 补签").assertExists()
        onNodeWithText("查看全部 ›").performClick()
        settle()
        // Which make-up line is expected depends on usedThisWeek for today's streak.
        listOf("最好一句 92 分", "读准的词 1 个", if (data.streak(today).usedThisWeek) "本周补签已用 · 下周一恢复" else "本周补签机会 1 次 · 未使用", "见过 0    已掌握 0").forEach { onNodeWithText(it).assertExists() }
        // The total after the slash is not fixed here, so only the prefix is matched.
        onNodeWithText("里程碑 · 已获得 3 /", substring = true).assertExists()
        onNodeWithContentDescription("第一张照片，已获得").assertExists()
    }

    /** The weekly summary from the progress page: share hands the JPEG to a chooser, save puts it in the gallery. */
    @Test
    fun weeklySummarySharesAndSaves() = runApp { activity ->
        signIn("13800138102")
        onNodeWithTag("tab-me").performClick()
        settle()
        onNodeWithText("查看全部 ›").performClick()
        settle()
        onNodeWithContentDescription("分享").performClick()
        settle()
        onNodeWithText("本周小结").assertExists()
        onNodeWithText("分享").performClick()
        // Waits until any activity start is recorded, here the chooser.
        settleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The actual send intent is wrapped in the chooser as EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        val shared = File(activity.cacheDir, "share/" + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        assertEquals(listOf<Byte>(-1, -40), shared.readBytes().take(2))
        onNodeWithText("保存图片").performClick()
        settleUntil { hasText("已保存到相册") }
        assertTrue(shadowOf(activity.contentResolver).insertStatements.any { it.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE) == "image/jpeg" })
    }

    /** The daily word from the Today card: its page, hearing it, saving and unsaving it. */
    @Test
    fun dailyWordIsHeardSavedAndUnsaved() = runApp { activity ->
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        signIn("13800138103")
        settleUntil { hasText("看例句 ›") }
        // The expected word comes from the daily word cache for today's Beijing date; the !! fails
        // if nothing is cached.
        val word = runBlocking { services(activity).dailyWordCache!!.get(services(activity).beijingToday)!!.word }
        onNodeWithText("看例句 ›").performClick()
        settle()
        listOf(word, "外刊原句", "常用搭配", "近义词").forEach { onNodeWithText(it).assertExists() }
        // The first read-aloud button is taken as the word's own.
        onAllNodesWithContentDescription("朗读")[0].performClick()
        // PlaybackFocus.current holds what is playing; its text equals the word once the word is
        // read.
        settleUntil { PlaybackFocus.current.value?.text == word }
        // A lambda, so each call reads the latest favorites.
        val favorites = { services(activity).dailyWords!!.state.value.favorites.keys }
        onNodeWithText("收进单词本").performClick()
        settleUntil { hasText("✓ 已在单词本") }
        // Favorites are keyed by WordKey.head(word), not by the raw word.
        assertEquals(setOf(WordKey.head(word)), favorites())
        onNodeWithText("✓ 已在单词本").performClick()
        settleUntil { hasText("收进单词本") }
        assertEquals(emptySet<String>(), favorites())
    }
}
