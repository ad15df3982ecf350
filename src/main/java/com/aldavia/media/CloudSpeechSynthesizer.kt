/*
 * Plays a word or sentence through cached cloud audio, falling back to local speech when cloud
 * audio does not start within a start window. Each play call registers with PlaybackFocus, then
 * waits on a mutex so only one playback runs at a time. Cloud audio is read from the cache or
 * synthesized and stored, and a null speed selects the word path while a non-null speed selects
 * the sentence path. Fields record the latest job, request, speed and voice so a repeated
 * identical request acts as a toggle and stop() can cancel it.
 */
package com.aldavia.media

import com.aldavia.domain.Accent
import com.aldavia.domain.SentenceQuery
import com.aldavia.domain.WordQuery
import java.io.File
import java.util.concurrent.CancellationException
import kotlin.math.min
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Plays cached cloud pronunciations and uses local speech when the cloud cannot start promptly.
 *
 * The startup timeout bounds generation and cache I/O, not subsequent playback duration. Once the
 * player reports start, a long word or sentence may continue for more than the startup timeout.
 */
class CloudSpeechSynthesizer(
    private val client: Client,
    private val cache: WordAudioCache,
    private val player: Player,
    private val fallback: SpeechSynthesizer,
    private val startTimeoutMillis: Long = 2_500,
    private val dispatcher: CoroutineDispatcher = Dispatchers.Main.immediate,
    private val sentenceClient: suspend (String, Double, String) -> ByteArray = { _, _, _ ->
        error("Sentence audio unavailable")
    },
    private val sentenceFallback: suspend (String, Boolean) -> Unit = { sentence, slow ->
        fallback.speak(sentence, Accent.UK)
    },
) : SpeechSynthesizer {
    // Synthesizes audio for a single normalized word; sentences go through sentenceClient instead.
    interface Client {
        suspend fun synthesize(word: String): ByteArray
    }

    // play is expected to call onStarted once audio is audible and to return when playback ends,
    // since the start window only waits for that callback.
    interface Player {
        suspend fun play(file: File, onStarted: () -> Unit)
        fun stop()
    }

    // Serializes playback, so a newer request waits here until the previous one releases the lock.
    private val playback = Mutex()
    // Set before the mutex is acquired, so it may name a request that is still waiting for the
    // lock.
    private var active: Job? = null
    private var request: PlaybackFocus.Request?= null
    // Null marks word playback; together with activeVoice it tells a repeated request apart from
    // one with different settings.
    private var activeSpeed: Double? = null
    private var activeVoice: String? = null

    // The accent argument is not forwarded; words always play at speed null with voice "emily".
    override suspend fun speak(text: String, accent: Accent) = speak(text, null)

    suspend fun speak(text: String, source: Any?) = play(text, source, null, "emily")

    // Speed defaults to 0.7 when slow; US selects "david", every other accent "emily".
    suspend fun speakSentence(
        text: String,
        source: Any?,
        slow: Boolean = false,
        accent: Accent = Accent.UK,
        speed: Double = if (slow) 0.7 else 1.0,
    ) = play(
        text = text,
        source = source,
        speed = speed,
        voice = if (accent == Accent.US) "david" else "emily",
    )

    private suspend fun play(
        text: String,
        source: Any?,
        speed: Double?,
        voice: String,
    ) {
        // The shared fields are read and written only inside this context, which by default is
        // Main.immediate.
        withContext(dispatcher) {
            val current = PlaybackFocus.current.value
            // The same text, source, speed and voice as the current focus means the call stops
            // playback instead of restarting it.
            if (
                current?.text == text &&
                current.source == source &&
                activeSpeed == speed &&
                activeVoice == voice
            ) {
                PlaybackFocus.stop()
                return@withContext
            }
            coroutineScope {
                val job = coroutineContext.job
                // The callback lets PlaybackFocus cancel this request's scope when focus moves
                // elsewhere.
                val playbackRequest = PlaybackFocus.begin(text, source) { job.cancel() }
                active = job
                request = playbackRequest
                activeSpeed = speed
                activeVoice = voice
                try {
                    playback.withLock {
                        try {
                            // supervisorScope keeps a failing audio child from cancelling this
                            // scope, so its failure surfaces through await and is caught below.
                            val cloudStarted = supervisorScope {
                                val playbackStarted = CompletableDeferred<Unit>()
                                val audio = async {
                                    val normalized = if (speed == null) {
                                        WordQuery.normalize(text)
                                    } else {
                                        SentenceQuery.normalize(text)
                                    }
                                    val cached = withContext(Dispatchers.IO) {
                                        cache.get(normalized, speed, voice)
                                    }
                                    val file = cached ?: withContext(Dispatchers.IO) {
                                        cache.put(
                                            normalized,
                                            if (speed == null) client.synthesize(normalized)
                                            else sentenceClient(normalized, speed, voice),
                                            speed,
                                            voice,
                                        )
                                    }
                                    // A non-cancellation failure from the player deletes the file
                                    // before rethrowing, while cancellation is passed through
                                    // untouched.
                                    try {
                                        player.play(file) {
                                            playbackStarted.complete(Unit)
                                        }
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        withContext(Dispatchers.IO) { file.delete() }
                                        throw error
                                    }
                                }
                                try {
                                    try {
                                        val startWindow = if (speed == null) {
                                            startTimeoutMillis
                                        } else {
                                            // Sentences get a longer start window, stretched further at slow speeds.
                                            (4000.0 / min(speed, 1.0)).toLong()
                                        }
                                        withTimeout(startWindow) {
                                            // Finishes when playback reports its start or when the
                                            // audio task completes or fails, whichever comes
                                            // first.
                                            select {
                                                playbackStarted.onAwait { }
                                                audio.onAwait { }
                                            }
                                        }
                                        // Runs outside the timeout, so playback that has already
                                        // started may run to its end; a failure thrown here yields
                                        // false.
                                        audio.await()
                                        true
                                    } catch (_: TimeoutCancellationException) {
                                        coroutineContext.ensureActive()
                                        false
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (error: Exception) {
                                        false
                                    }
                                } finally {
                                    // Cancels and waits for any unfinished synthesis or playback
                                    // before the fallback can speak.
                                    audio.cancelAndJoin()
                                    player.stop()
                                }
                            }
                            // A request cancelled during the cloud attempt ends here without
                            // speaking the fallback.
                            coroutineContext.ensureActive()
                            if (!cloudStarted) {
                                if (speed == null) fallback.speak(text, Accent.UK)
                                else sentenceFallback(text, speed < 1.0)
                            }
                        } catch (error: Throwable) {
                            player.stop()
                            throw error
                        }
                        player.stop()
                    }
                } finally {
                    PlaybackFocus.finish(playbackRequest)
                    // A newer request may already have replaced active, so only the owning job
                    // clears the shared fields.
                    if (active === job) {
                        active = null
                        request = null
                    }
                }
            }
        }
    }

    override fun stop() {
        // Cancelling the job runs play's finally blocks, which release the mutex and stop the
        // player.
        active?.cancel()
        PlaybackFocus.finish(request)
    }
}
