/*
 * Covers speech scoring at three levels. SsoundResultParser turns result JSON into a
 * SentenceScore. SsoundAssessor picks and refreshes an AssessmentWarrant around a stub engine.
 * SsoundEngine runs under Robolectric. Test audio comes from tone through PCM16WAV.encode, and
 * drive turns the main looper while the engine works.
 */
package com.aldavia.media

import android.app.Application
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.SsoundResultParser
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Result parsing, the assessor's warrant rules and scoring through the engine. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssessmentTest {
    /**
     * expireAt is compared against the assessor's clock. user defaults to u1 and can be set to
     * null.
     */
    private fun warrant(expireAt: Long, user: String? = "u1") = AssessmentWarrant("app", "w", expireAt, user)

    /** [seconds] of a 220 Hz tone at [amplitude], as a 16 kHz WAV. */
    private fun tone(seconds: Double, amplitude: Double = 8_000.0): ByteArray {
        // Two bytes per sample at 16 000 samples a second, so 1.0 s gives 32 000 bytes.
        val pcm = ByteArray((seconds * 16_000).toInt() * 2)
        for (i in 0 until pcm.size / 2) {
            // Sample i of a 220 Hz sine. The default amplitude of 8 000 stays within the 16-bit
            // range.
            val v = (amplitude * sin(2 * Math.PI * 220 * i / 16_000)).toInt()
            // The low byte comes first and then the high byte, giving little-endian 16-bit PCM.
            pcm[2 * i] = v.toByte()
            pcm[2 * i + 1] = (v shr 8).toByte()
        }
        return PCM16WAV.encode(pcm)
    }

    @Test fun resultJsonParsesWithPhonesInIpaAndRejectsAFractionalOverall() {
        val score = SsoundResultParser.parse(
            """{"result":{"overall":78,"fluency":{"overall":80},"integrity":95,"details":[{"char":"hello","score":82,
               "phone":[{"char":"hh","score":90,"pherr":0,"ph2alpha":"h"},{"char":"'AH","score":60,"pherr":1,"ph2alpha":"e"},{"char":"l"}]}]}}""",
        )!!
        assertEquals(78, score.overall)
        assertEquals(80, score.fluency)
        // Phones are mapped to IPA, with hh becoming h and the stressed AH becoming ʌ. The
        // unscored l is left out, leaving two phones.
        assertEquals(listOf("h", "ʌ"), score.words.single().phones.map { it.phone })
        // letters is read from ph2alpha.
        assertEquals("e", score.words.single().phones[1].letters)
        // Without a result wrapper, fields are read from the top level, and fluency may be a plain
        // number.
        assertEquals(65, SsoundResultParser.parse("""{"overall":70,"fluency":65}""")!!.fluency)
        // A fractional overall makes the whole parse return null.
        assertNull(SsoundResultParser.parse("""{"overall":85.5}"""))
    }

    @Test fun code8204FetchesAFreshWarrantOnceAndLongAudioIsNotScored() = runBlocking {
        val asked = mutableListOf<Boolean>()
        val engine = object : AssessmentEngine {
            // The stub returns code 8204 for any warrant expiring before 5 000, and a score of 88
            // otherwise.
            override suspend fun evaluate(wav: ByteArray, text: String, word: Boolean, warrant: AssessmentWarrant, accent: String) =
                if (warrant.expireAt < 5_000) AssessmentResult(code = 8204) else AssessmentResult(SentenceScore(88))
            override fun release() {}
        }
        // The clock is fixed at 1 000. The warrant source records each request's fresh flag and
        // returns an expiry of 9 000 when fresh, 2 000 otherwise.
        val assessor = SsoundAssessor({ true }, { fresh -> asked += fresh; warrant(if (fresh) 9_000 else 2_000) }, { engine }, now = { 1_000 })
        assertEquals(88, assessor.sentence(tone(1.0), "hello there", "am")!!.overall)
        // The first call gets 8204 on the old warrant, asks for a fresh one exactly once, and
        // retries successfully.
        assertEquals(listOf(false, true), asked)
        // The fresh warrant has ≥ 900 s left, so it is reused.
        assertEquals(88, assessor.word(tone(1.0), "hello", "am")!!.score)
        // There is no new request: 9 000 − 1 000 leaves 8 000 s.
        assertEquals(listOf(false, true), asked)
        // 41 s of audio returns null instead of a score.
        assertNull(assessor.sentence(tone(41.0), "hello there", "am"))
        // When the first supplier returns false, the assessor returns null, even with a good
        // warrant.
        assertNull(SsoundAssessor({ false }, { warrant(9_000) }, { engine }).sentence(tone(1.0), "hi", "am"))
    }

    @Test fun engineScoresVoiceAboveSilenceAndReportsAnExpiredWarrant() {
        val engine = SsoundEngine(RuntimeEnvironment.getApplication())
        // Expiry is in seconds here, set to one hour from now.
        val valid = warrant(System.currentTimeMillis() / 1000 + 3_600)
        val voiced = drive { engine.evaluate(tone(0.8), "hello world", false, valid) }.score!!
        val silent = drive { engine.evaluate(tone(0.8, 0.0), "hello world", false, valid) }.score!!
        assertEquals(listOf("hello", "world"), voiced.words.map { it.word })
        // A voiced tone scores above 50, while silence scores 0.
        assertTrue(voiced.overall > 50)
        assertEquals(0, silent.overall)
        // An expiry of 1 is long past, so the engine reports code 8204.
        assertEquals(8204, drive { engine.evaluate(tone(0.8), "hello", true, warrant(1)) }.code)
        // A warrant with no user yields no score, even though it never expires.
        assertNull(drive { engine.evaluate(tone(0.8), "hello", true, warrant(Long.MAX_VALUE, user = null)) }.score)
    }
}
