/*
 * Follows a take from raw 16-bit PCM to a Recording. PCM16WAV adds a WAV header and reads the
 * duration back, and writeRecording stores the take in a directory. TapToTalk decides over a
 * SilentRecorder which takes are sent. SystemAudioRecorder captures from the microphone once
 * RECORD_AUDIO is granted.
 */
package com.aldavia.media

import android.app.Application
import android.Manifest
import java.nio.file.Files
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf

/** WAV encoding of takes, the tap-to-talk rules and microphone capture. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RecordingTest {
    /**
     * Takes written by these tests go to a fresh temporary directory.
     */
    private val dir = Files.createTempDirectory("takes").toFile()

    @Test fun pcmBecomesACanonicalWavWhoseDurationReadsBack() {
        val wav = PCM16WAV.encode(ByteArray(48_000))
        // The header adds 44 bytes.
        assertEquals(44 + 48_000, wav.size)
        assertEquals("RIFF", String(wav, 0, 4))
        // 48 000 bytes are 24 000 samples, which at 16 kHz is 1.5 s.
        assertEquals(1.5, PCM16WAV.durationSeconds(wav)!!, 0.0)
        // A truncated file no longer matches its header.
        assertNull(PCM16WAV.durationSeconds(wav.copyOf(wav.size - 2)))
        // An odd byte count cannot hold whole 16-bit samples, so it is refused.
        assertThrows(IllegalArgumentException::class.java) { PCM16WAV.encode(ByteArray(3)) }
        assertThrows(IllegalArgumentException::class.java) { PCM16WAV.encode(ByteArray(PCM16WAV.MAX_BYTES + 2)) }
        // 32 000 bytes make a 1.0 s take, and its file holds the same bytes as its wav.
        val take = writeRecording(ByteArray(32_000)) { dir }
        assertEquals(1.0, take.duration, 0.0)
        assertArrayEquals(take.wav, take.file.readBytes())
    }

    @Test fun tapToTalkSendsATakeAndDropsOneUnderHalfASecond() = runBlocking {
        var now = 0L
        val sent = mutableListOf<Recording>()
        val notes = mutableListOf<String>()
        // The clock reads the local now, so the test sets the time of each stop by hand.
        val talk = TapToTalk(SilentRecorder(dir), this, {}, { sent += it }, { notes += it }, clock = { now })
        // start(0) does not begin recording.
        talk.start(0)
        assertFalse(talk.state.value.recording)
        talk.start(50)
        now = 400
        talk.stop()
        // From 0 to 400 ms is under half a second, so the take is dropped and a note is raised
        // instead.
        assertEquals(listOf("说话时间太短"), notes)
        talk.start(50)
        now = 1_900
        talk.stop()
        // The sent take reports 1.0 s, not the 1.9 s shown by the clock.
        assertEquals(1.0, sent.single().duration, 0.0)
        assertTrue(talk.available())
    }

    @Test fun microphoneTakeEndsAtItsLimitAndStopsAsWav() {
        val app = RuntimeEnvironment.getApplication()
        // maxSeconds = 1 ends the take on its own after one second.
        val recorder = SystemAudioRecorder(app, kotlinx.coroutines.GlobalScope, maxSeconds = 1)
        // hasPermission follows the RECORD_AUDIO grant.
        assertFalse(recorder.hasPermission())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(recorder.hasPermission())
        val take = drive {
            val limit = CompletableDeferred<Unit>()
            // The second callback fires at the limit. The test waits up to 5 s for it, then stops
            // the take.
            recorder.start({}, { limit.complete(Unit) })
            withTimeout(5_000) { limit.await() }
            recorder.stop()
        }!!
        // The stopped take lasts exactly the 1 s limit.
        assertEquals(1.0, take.duration, 0.0)
        // A second stop with nothing recording returns null.
        assertNull(drive { recorder.stop() })
    }
}
