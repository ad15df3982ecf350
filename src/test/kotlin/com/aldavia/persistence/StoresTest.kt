/*
 * Exercises the file-backed stores under a fresh temporary directory that clean deletes after each
 * test. Each test writes through one store instance and then reads through a new instance on the
 * same path, so the assertions check what reached disk rather than in-memory state.
 */
package com.aldavia.persistence

import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.Milestone
import com.aldavia.domain.ProgressDay
import com.aldavia.domain.uuidString
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Save/load of the account stores under a temporary root. */
class StoresTest {
    private val root: File = Files.createTempDirectory("stores").toFile()

    @After fun clean() { root.deleteRecursively() }

    @Test fun diaryEntriesAndPhotosRoundTripAndACorruptEntryIsSkipped() = runBlocking {
        val store = FileDiaryStore(File(root, "Diary"))
        val older = DiaryEntry(createdAt = Instant.parse("2026-11-01T00:00:00Z"), title = "a")
        val newer = DiaryEntry(createdAt = Instant.parse("2026-11-02T00:00:00Z"))
        store.save(newer, byteArrayOf(1, 2, 3))
        store.save(older, null)
        // Saving the same id again replaces the entry: newer is re-saved with title b and no
        // photo, and the photo from the first save is still expected.
        store.save(newer.copy(title = "b"), null)
        // A directory named by a random id holds an unparseable entry.json, which loadAll must
        // skip instead of failing.
        File(root, "Diary/${UUID.randomUUID().uuidString}").apply { mkdirs() }.resolve("entry.json").writeText("{broken")
        val reloaded = FileDiaryStore(File(root, "Diary")).loadAll()
        // Entries come back ordered by createdAt, older first, although newer was saved first.
        assertEquals(listOf(older.id, newer.id), reloaded.map { it.id })
        assertEquals("b", reloaded[1].title)
        assertArrayEquals(byteArrayOf(1, 2, 3), store.photoFile(newer.id)!!.readBytes())
        store.delete(newer.id)
        // photoFile still returns a File after delete, but that file no longer exists.
        assertFalse(store.photoFile(newer.id)!!.exists())
        assertEquals(listOf(older.id), store.loadAll().map { it.id })
    }

    @Test fun knownWordsAndPhotoAttemptCapsPersist() = runBlocking {
        val prefs = FileWordPrefsStore(File(root, "WordPrefs.json"))
        assertEquals(emptySet<String>(), prefs.loadKnown())
        prefs.saveKnown(setOf("tea", "mango"))
        // Known words come back as a set, so the saved order does not matter.
        assertEquals(setOf("mango", "tea"), FileWordPrefsStore(File(root, "WordPrefs.json")).loadKnown())
        val id = UUID.randomUUID()
        val file = File(root, "PhotoAttempts.properties")
        // take returns the running count per id and kind across instances sharing the file: 1 and
        // 2, then 3 from a fresh instance, then null once three are used, while POSTER starts
        // again at 1.
        assertEquals(listOf(1, 2), List(2) { PhotoAttempts(file).take(id, PhotoAttempts.Kind.RECOGNIZE) })
        val again = PhotoAttempts(file)
        assertEquals(3, again.take(id, PhotoAttempts.Kind.RECOGNIZE))
        assertNull(again.take(id, PhotoAttempts.Kind.RECOGNIZE))
        assertEquals(1, again.take(id, PhotoAttempts.Kind.POSTER))
    }

    @Test fun progressIsCommittedPerDayAndWeekAndAJournalIsReplayed() = runBlocking {
        val dir = File(root, "Progress")
        val store = ProgressStore(dir)
        val thursday = LocalDate.parse("2026-11-05")
        store.photo(thursday)
        store.vocabulary(thursday, seen = 5, mastered = setOf("tea"))
        store.vocabulary(thursday, seen = 3, mastered = emptySet())
        store.award(listOf(Milestone("photo-1", "第一张照片", 1, 1)), thursday)
        // scene rejects a value of 4 by throwing.
        assertTrue(runCatching { store.scene(thursday, 4) }.isFailure)
        val reloaded = ProgressStore(dir).load()
        assertEquals(ProgressDay(photos = 1, checkedIn = true), reloaded.days["2026-11-05"])
        // The week is keyed by its Monday, three days before this Thursday, and its seen stays 5
        // after the later call with 3.
        assertEquals(5, reloaded.weeks["2026-11-02"]!!.seen)
        assertEquals(mapOf("tea" to "2026-11-05"), reloaded.meta.masteredDates)
        // Milestones earned before the first award are taken as already seen.
        assertTrue("photo-1" in reloaded.meta.acknowledgedMilestones)
        // An unfinished commit left in the journal is applied on the next load.
        File(dir, "transaction.json").writeText("""{"files":{"days/2026-11-06.json":"{\"photos\":2}"}}""")
        assertEquals(2, ProgressStore(dir).load().days["2026-11-06"]!!.photos)
        assertFalse(File(dir, "transaction.json").exists())
        store.close()
        // After close, further writes fail with CancellationException.
        assertTrue(runCatching { store.photo(thursday) }.exceptionOrNull() is CancellationException)
    }

    @Test fun talkHistoryCountsTurnsPerBeijingDayAndKeepsSettings() = runBlocking {
        val dir = File(root, "Talk")
        val store = TalkStore(dir)
        // 2026-11-02T15:30Z is already 23:30 in Beijing; 16:30Z is the next Beijing day.
        val late = Instant.parse("2026-11-02T15:30:00Z").toEpochMilli()
        val next = Instant.parse("2026-11-02T16:30:00Z").toEpochMilli()
        store.append(listOf(TalkMessage(role = "user", text = "hi", timestamp = late), TalkMessage(role = "ai", text = "hello", timestamp = late)), true, late)
        store.append(listOf(TalkMessage(role = "user", text = "again", timestamp = late)), true, late)
        // Three messages over two appends on the same Beijing day give a count of 2.
        assertEquals(2, store.state.value.countToday(late))
        store.append(listOf(TalkMessage(role = "ai", text = "new day", timestamp = next)), true, next)
        store.settings(TalkSettings("david", 1.2))
        val reloaded = TalkStore(dir).load()
        assertEquals(listOf("hi", "hello", "again", "new day"), reloaded.messages.map { it.text })
        assertEquals(1, reloaded.countToday(next))
        // After the next day's append, counting for the earlier day reads 0.
        assertEquals(0, reloaded.countToday(late))
        assertEquals("david", reloaded.settings.voice)
        // A role other than user or ai is rejected.
        assertTrue(runCatching { store.append(listOf(TalkMessage(role = "bot", text = "x", timestamp = next)), false, next) }.isFailure)
        store.clear()
        // clear removes the messages but keeps the settings.
        assertEquals(TalkData(settings = TalkSettings("david", 1.2)), TalkStore(dir).load())
    }
}
