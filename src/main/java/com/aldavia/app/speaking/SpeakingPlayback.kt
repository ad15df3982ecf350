package com.aldavia.app.speaking

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.aldavia.domain.WordQuery
import com.aldavia.media.AudioFocus
import com.aldavia.media.PlaybackFocus
import com.aldavia.media.StreamingPcmPlayer
import com.aldavia.media.WordAudioCache
import com.aldavia.media.WordAudioPlayer
import com.aldavia.network.SpeakApi
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakSession
import com.aldavia.network.TtsEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Plays streamed TTS clips and dictionary word audio, one at a time. Starting either one stops
 * whatever this instance was playing.
 */
internal class SpeakingPlayback(
    context: Context,
    private val api: SpeakApi,
    private val scope: CoroutineScope,
    private val onQuota: (Int) -> Unit,
    private val onFailure: (SpeakFailure) -> Unit,
) {
    private var job: Job? = null
    private var request: PlaybackFocus.Request? = null
    private val player = StreamingPcmPlayer(context)
    private val wordPlayer = WordAudioPlayer(AudioFocus(context))
    private val cache = File(context.cacheDir, "speaking-tts")
    private val wordCache = WordAudioCache(File(context.cacheDir, "word-audio"))
    var loading by mutableStateOf(false)
        private set

    fun play(text: String, voice: String, speed: Double, session: SpeakSession, source: Any? = null) {
        val started = SpeakingDiagnostics.start()
        // The old job is captured before stop() cancels it, so the new job can wait for its
        // cleanup to finish.
        val previous = job
        stop()
        val current = PlaybackFocus.begin(text, source) { stop() }
        request = current
        loading = true
        // If the job is cancelled before its body runs, the finally block never runs. The
        // completion handler attached below still releases focus.
        job = scope.launch {
            // The previous playback has to wind down before this one takes the player.
            previous?.join()
            // Clips are keyed by voice, speed and text hash. For example, voice "v" at speed 1.25
            // gives "v_1.25_<hash>.pcm".
            val file = File(cache, "${voice}_${speed}_${text.hashCode()}.pcm")
            try {
                // cacheLock is shared by every instance, so reads, writes, trimming and clear()
                // never overlap.
                val cached = cacheLock.withLock {
                    withContext(Dispatchers.IO) {
                        if (file.exists()) {
                            // Touching the file keeps it among the newest when the cache is
                            // trimmed below.
                            file.readBytes().also { file.setLastModified(System.currentTimeMillis()) }
                        } else {
                            null
                        }
                    }
                }
                if (cached != null) {
                    // Cached files hold raw 16-bit PCM, and 24000 Hz is the only rate ever
                    // accepted from the stream.
                    player.start(24_000)
                    player.write(cached)
                    loading = false
                    SpeakingDiagnostics.finish(SpeakingMetric.TTS_FIRST_AUDIO, started)
                    return@launch
                }
                val audio = ByteArrayOutputStream()
                var ended = false
                var format = false
                var firstPcm = true
                api.synthesize(text, voice, speed, session).collect { event ->
                    if (ended) return@collect
                    when (event) {
                        is TtsEvent.Format -> {
                            // A second Format event or any other format fails with
                            // IllegalArgumentException. The SpeakFailure catch below does not
                            // handle it.
                            require(!format && event.format == "pcm_s16le" && event.rate == 24_000)
                            player.start(event.rate)
                            format = true
                        }
                        is TtsEvent.Pcm -> {
                            // PCM that arrives before a Format event fails with
                            // IllegalStateException.
                            check(format)
                            player.write(event.bytes)
                            if (firstPcm) {
                                loading = false
                                firstPcm = false
                                SpeakingDiagnostics.finish(SpeakingMetric.TTS_FIRST_AUDIO, started)
                            }
                            // Audio is saved only after the stream completes. A cancelled or
                            // failed stream leaves nothing in the cache.
                            audio.write(event.bytes)
                        }
                        is TtsEvent.Quota -> onQuota(event.percent)
                        is TtsEvent.Error -> throw SpeakFailure(event.code, event.scope)
                        TtsEvent.End -> ended = true
                    }
                }
                cacheLock.withLock {
                    withContext(Dispatchers.IO) {
                        cache.mkdirs()
                        file.writeBytes(audio.toByteArray())
                        // Only the 20 most recently used clips are kept.
                        cache.listFiles()?.sortedByDescending { it.lastModified() }?.drop(20)?.forEach { it.delete() }
                    }
                }
            } catch (error: SpeakFailure) {
                onFailure(error)
            } finally {
                loading = false
                PlaybackFocus.finish(current)
                // A newer play may already have replaced the request, so it is cleared only if it
                // is still this one.
                if (request === current) request = null
            }
        }.also { launched -> launched.invokeOnCompletion { PlaybackFocus.finish(current) } }
    }

    fun playWord(text: String, voice: String, session: SpeakSession, source: Any? = null) {
        val word = try {
            WordQuery.normalize(text)
        } catch (error: IllegalArgumentException) {
            // Text that WordQuery.normalize rejects is spoken by TTS at normal speed instead.
            return play(text, voice, 1.0, session, source)
        }
        val started = SpeakingDiagnostics.start()
        val previous = job
        stop()
        val current = PlaybackFocus.begin(text, source) { stop() }
        request = current
        loading = true
        job = scope.launch {
            previous?.join()
            try {
                val cached = cacheLock.withLock { withContext(Dispatchers.IO) { wordCache.read(word, voice) } }
                if (cached != null) {
                    // The cached clip plays at once while a background check may replace it.
                    refreshWord(word, voice, cached)
                    loading = false
                    wordPlayer.play(cached, current)
                    SpeakingDiagnostics.finish(SpeakingMetric.DICTIONARY_AUDIO_PLAYBACK_START, started)
                    return@launch
                }
                val candidates = api.dictionaryWord(word).also(DictionaryWordAudio::validate)
                val bytes = api.fetchWordAudio(candidates)
                val file = cacheLock.withLock {
                    withContext(Dispatchers.IO) { wordCache.write(word, voice, candidates, bytes) }
                }
                loading = false
                wordPlayer.play(file, current)
                SpeakingDiagnostics.finish(SpeakingMetric.DICTIONARY_AUDIO_PLAYBACK_START, started)
            } catch (error: SpeakFailure) {
                onFailure(error)
            } finally {
                loading = false
                PlaybackFocus.finish(current)
                if (request === current) request = null
            }
        }.also { launched -> launched.invokeOnCompletion { PlaybackFocus.finish(current) } }
    }

    // Each cached word is checked against the dictionary at most once per process.
    private fun refreshWord(word: String, voice: String, file: File) {
        val key = "$voice|$word"
        // add() returns false when the key is already present.
        if (!checkedWords.add(key)) return
        scope.launch(Dispatchers.IO) {
            try {
                val candidates = api.dictionaryWord(word).also(DictionaryWordAudio::validate)
                val fresh = api.fetchWordAudio(candidates)
                // The cache is rewritten only when the dictionary audio has changed.
                if (!file.readBytes().contentEquals(fresh)) {
                    cacheLock.withLock { wordCache.write(word, voice, candidates, fresh) }
                }
            } catch (error: SpeakFailure) {
                // On failure the key is forgotten, so a later play checks the word again.
                checkedWords.remove(key)
            }
        }
    }

    fun stop() {
        loading = false
        job?.cancel(); player.stop(); PlaybackFocus.finish(request); request = null
    }

    suspend fun clear() {
        val task = job
        stop()
        // Waiting for the job keeps its cache write from racing the deletion.
        task?.join()
        // Only the TTS directory is removed, and a failed delete throws IllegalStateException.
        cacheLock.withLock { withContext(Dispatchers.IO) { check(cache.deleteRecursively()) } }
    }

    internal companion object {
        private val cacheLock = Mutex()
        private val checkedWords = ConcurrentHashMap.newKeySet<String>()
        var activeCount by mutableIntStateOf(0)
            private set
    }
}
