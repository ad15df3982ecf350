/*
 * Holds a PCM player for speech, a word player and two cache folders, and tracks one playback at a
 * time. play and playWord follow the same steps: capture the running job, stop it, begin a
 * PlaybackFocus request, and launch a coroutine that releases that request when it ends. Speech
 * clips sit in a file cache trimmed to the twenty most recently used. clear deletes that cache
 * under a lock shared by every instance.
 */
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

class SpeakingPlayback(
    context: Context,
    internal val api: SpeakApi,
    private val scope: CoroutineScope,
    internal val onQuota: (Int) -> Unit,
    internal val onFailure: (SpeakFailure) -> Unit,
) {
    /**
     * Coroutine of the current playback, replaced by each play or playWord call and cancelled by
     * stop.
     */
    private var job: Job? = null
    internal var request: PlaybackFocus.Request? = null
    internal val player = StreamingPcmPlayer(context)
    internal val wordPlayer = WordAudioPlayer(AudioFocus(context))
    internal val cache = File(context.cacheDir, "speaking-tts")
    internal val wordCache = WordAudioCache(File(context.cacheDir, "word-audio"))
    var loading by mutableStateOf(false)
        internal set

    fun play(text: String, voice: String, speed: Double, session: SpeakSession, source: Any? = null) {
        val started = SpeakingDiagnostics.start()
        // The old job is captured before stop cancels it, then handed to playSpeech.
        val previous = job
        stop()
        val current = PlaybackFocus.begin(text, source) { stop() }
        request = current
        loading = true
        // invokeOnCompletion also finishes the request, because a job cancelled before it starts
        // never runs its try/finally.
        job = scope.launch {
            try {
                playSpeech(previous, voice, speed, text, started, session, current)
            } finally {
                PlaybackFocus.finish(current)
                // Identity check: if a newer call has already replaced the request, that newer
                // request is kept.
                if (request === current) request = null
            }
        }.also { launched -> launched.invokeOnCompletion { PlaybackFocus.finish(current) } }
    }

    // Reads a cached clip; touching the file keeps it among the newest when the cache is trimmed.
    internal fun readCached(file: File): ByteArray? =
        if (file.exists()) {
            file.readBytes().also { file.setLastModified(System.currentTimeMillis()) }
        } else {
            null
        }

    /**
     * Example: with 21 clips, sorting newest first and dropping 20 deletes only the oldest one.
     */
    internal fun writeCache(file: File, audio: ByteArrayOutputStream) {
        cache.mkdirs()
        file.writeBytes(audio.toByteArray())
        // Only the 20 most recently used clips are kept.
        cache.listFiles()?.sortedByDescending { it.lastModified() }?.drop(20)?.forEach { it.delete() }
    }

    fun playWord(text: String, voice: String, session: SpeakSession, source: Any? = null) {
        val word = try {
            WordQuery.normalize(text)
        } catch (error: IllegalArgumentException) {
            // Text that does not normalize to a word is spoken as full speech at speed 1.0, with
            // the same session and source.
            return play(text, voice, 1.0, session, source)
        }
        val started = SpeakingDiagnostics.start()
        val previous = job
        stop()
        // play passes a stop lambda here, while this call passes PlayWordPlaying(this).
        val current = PlaybackFocus.begin(text, source, PlayWordPlaying(this))
        request = current
        loading = true
        job = scope.launch {
            try {
                playWordAudio(previous, word, voice, current, started)
            } finally {
                PlaybackFocus.finish(current)
                if (request === current) request = null
            }
        }.also { launched -> launched.invokeOnCompletion { PlaybackFocus.finish(current) } }
    }

    // Each cached word is checked against the dictionary at most once per process.
    internal fun refreshWord(word: String, voice: String, file: File) {
        val key = "$voice|$word"
        // add returns false for a key already present, so repeats return early; the voice is in
        // the key, so each voice is checked separately.
        if (!checkedWords.add(key)) return
        scope.launch(Dispatchers.IO) { refreshWordAudio(file, this@SpeakingPlayback, word, voice, key) }
    }

    fun stop() {
        loading = false
        // Finishing the request here releases the old focus before play or playWord begins a new
        // one.
        job?.cancel(); player.stop(); PlaybackFocus.finish(request); request = null
    }

    suspend fun clear() {
        val task = job
        stop()
        // Joining lets the cancelled task end before the folder is deleted; check throws if
        // deletion fails.
        task?.join()
        cacheLock.withLock { withContext(Dispatchers.IO) { check(cache.deleteRecursively()) } }
    }

    internal companion object {
        /**
         * Companion members are shared by all instances, so this lock and the checked-word set are
         * process-wide.
         */
        internal val cacheLock = Mutex()
        internal val checkedWords = ConcurrentHashMap.newKeySet<String>()
        var activeCount by mutableIntStateOf(0)
            internal set
    }
}
