/*
 * Covers word playback. WordAudioCache keeps clips per text, voice and speed under a byte cap.
 * CloudSpeechSynthesizer plays cached clips and hands uncached words to a fallback synthesizer
 * when its client fails. SpeechRouter uses the system engine when the accent's language is
 * available and a second synthesizer otherwise.
 */
package com.aldavia.media

import android.app.Application
import android.speech.tts.TextToSpeech
import com.aldavia.domain.Accent
import java.io.File
import java.nio.file.Files
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** The word-audio cache, cloud word playback with its local fallback, and speech routing. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SpeechTest {
    /**
     * Each test instance gets a fresh temporary cache directory.
     */
    private val dir = Files.createTempDirectory("word-audio").toFile()

    /**
     * Test double that records every text it is asked to speak and ignores the accent.
     */
    private class Voice : SpeechSynthesizer {
        val said = mutableListOf<String>()
        override suspend fun speak(text: String, accent: Accent) { said += text }
        override fun stop() {}
    }

    @Test fun cacheKeepsWordSentenceAndVoiceAudioApartAndEvictsTheOldest() {
        // maxBytes = 10 caps the total size of stored clips.
        val cache = WordAudioCache(dir, maxBytes = 10)
        cache.put("mango", byteArrayOf(1, 2, 3, 4, 5, 6))
        // A plain word entry is emily's voice entry.
        assertEquals(6L, cache.get("mango", "emily")!!.length())
        // A plain entry is not found under another voice, or under an explicit speed, even 1.0.
        assertNull(cache.get("mango", "david"))
        assertNull(cache.get("mango", 1.0))
        // An unknown voice name makes put throw.
        assertThrows(IllegalArgumentException::class.java) { cache.put("mango", "cherry", byteArrayOf(1)) }
        // Backdating the mango file makes it the oldest entry.
        File(dir, WordAudioCache.key("mango")).setLastModified(1_000)
        // Adding 5 bytes to the 6 already stored would exceed 10, so the oldest file, mango, is
        // evicted.
        cache.put("a mango", byteArrayOf(7, 8, 9, 10, 11), speed = 0.7)
        assertNull(cache.get("mango"))
        // The new clip is found only under its speed of 0.7.
        assertEquals(5L, cache.get("a mango", 0.7)!!.length())
    }

    @Test fun cloudWordPlaysFromCacheAndFallsBackLocallyWhenFetchFails() = runBlocking {
        val cache = WordAudioCache(dir)
        cache.put("mango", byteArrayOf(1, 2, 3))
        val played = mutableListOf<String>()
        val player = object : CloudSpeechSynthesizer.Player {
            override suspend fun play(file: File, onStarted: () -> Unit) { onStarted(); played += file.readBytes().joinToString() }
            override fun stop() {}
        }
        val fallback = Voice()
        // The client always throws, so only cached words can play. Dispatchers.Unconfined keeps
        // the work on the calling coroutine, letting runBlocking finish it in order.
        val cloud = CloudSpeechSynthesizer(
            object : CloudSpeechSynthesizer.Client { override suspend fun synthesize(word: String) = error("offline") },
            cache, player, fallback, dispatcher = Dispatchers.Unconfined,
        )
        // Mango with a capital letter still plays the mango clip, so lookups ignore case.
        cloud.speak("Mango", null)
        cloud.speak("papaya", null)
        assertEquals(listOf("1, 2, 3"), played)
        // papaya is not cached and the fetch fails, so the fallback voice speaks it.
        assertEquals(listOf("papaya"), fallback.said)
    }

    @Test fun systemVoiceSpeaksWhenItHasTheLanguageElseTheCloudOrNothing() {
        val system = SystemSpeechSynthesizer(RuntimeEnvironment.getApplication())
        val cloud = Voice()
        val router = SpeechRouter(system, cloud)
        // The shadow engine connects when told to.
        runBlocking { withTimeoutOrNull(10) { system.awaitReady() } }
        // Reporting SUCCESS to the init listener marks the shadow engine as connected.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // No language is available yet, so the UK word goes to the cloud voice.
        drive { router.speak("lorry", Accent.UK) }
        assertEquals(listOf("lorry"), cloud.said)
        var missing = false
        // With only the system engine and no language available, the trailing callback runs
        // instead of any speech.
        drive { SpeechRouter(system).speak("lorry", Accent.UK, null) { missing = true } }
        assertEquals(true, missing)
        // Once US English is available, hello is spoken by the system engine and the cloud voice
        // hears nothing new.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        drive { router.speak("hello", Accent.US) }
        assertEquals("hello", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        assertEquals(listOf("lorry"), cloud.said)
    }
}
