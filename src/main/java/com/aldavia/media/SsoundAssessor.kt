package com.aldavia.media

import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WordScore

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Bridge from captured audio to assessed scores. Any failure yields null.
 *
 * Assessments run one at a time under [lock], and [released] is checked
 * after every suspension: a released assessor neither caches warrants nor
 * reports results. */
class SsoundAssessor(
    private val allowed: () -> Boolean,
    private val warrant: suspend (forceRefresh: Boolean) -> AssessmentWarrant,
    private val engineFactory: () -> AssessmentEngine,
    /** Reports assessment outcomes as (kind, succeeded, resultCode). */
    private val event: (String, Boolean, Int?) -> Unit = { _, _, _ -> },
    private val now: () -> Long = { System.currentTimeMillis() / 1000L },
) : PronunciationAssessor {
    private var cached: AssessmentWarrant? = null
    private var engine: AssessmentEngine? = null
    @Volatile private var released = false
    private val lock = Mutex()

    override suspend fun sentence(wav: ByteArray, refText: String, accent: String): SentenceScore? {
        return if (refText.isBlank()) null else assess(wav, refText, word = false, accent)
    }

    override suspend fun word(wav: ByteArray, text: String, accent: String): WordScore? {
        if (text.isBlank()) return null
        val s = assess(wav, text, word = true, accent) ?: return null
        // When there is no per-word entry, the overall score is reported under the requested text.
        return s.words.firstOrNull() ?: WordScore(text, s.overall)
    }

    private suspend fun assess(
        wav: ByteArray, text: String, word: Boolean, accent: String,
    ): SentenceScore? = lock.withLock {
        if (released || !allowed()) return@withLock null
        val duration = com.aldavia.media.PCM16WAV.durationSeconds(wav) ?: return@withLock null
        // Recordings over the length limit are not assessed.
        if (duration > if (word) 20.0 else 40.0) return@withLock null
        val kind = if (word) "word" else "sent"
        try {
            // With the default seconds clock, a cached warrant is reused only if at least 900 s
            // remain. With expireAt = now + 1000 it is reused; with now + 899 a new one is
            // fetched.
            val w = cached?.takeIf { it.expireAt - now() >= 900 }
                ?: warrant(false).also { fresh -> if (!released) cached = fresh }
            // This is rechecked after the warrant fetch suspends, since release() or a withdrawn
            // permission may have landed meanwhile.
            if (released || !allowed() || !w.validUserId) return@withLock null
            // The engine is created once and reused across assessments until release().
            val eng = engine ?: engineFactory().also { engine = it }
            var r = eng.evaluate(wav, text, word, w, accent)
            if (r.code == 8204 && !released && allowed()) {
                // Result code 8204: force a fresh warrant and evaluate once more.
                val fresh = warrant(true).also { if (!released) cached = it }
                if (released || !allowed() || !fresh.validUserId) return@withLock null
                r = eng.evaluate(wav, text, word, fresh, accent)
            }
            // A teardown that landed mid-evaluation must not surface a score.
            if (released) return@withLock null
            event(kind, r.score != null, r.code)
            r.score
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (!released) event(kind, false, null)
            null
        } catch (e: LinkageError) { // e.g. UnsatisfiedLinkError from the native engine
            if (!released) event(kind, false, null)
            null
        }
    }

    /** End of the owning screen. Marks the assessor dead, drops the cached
     * warrant and frees the engine. */
    override fun release() {
        released = true
        cached = null
        engine?.release()
        engine = null
    }
}
