/*
 * Plays speech for a text, serving PCM from a file cache when present and otherwise streaming it
 * from the TTS API into the player while collecting it for the cache. A shared lock serializes
 * these calls, and inside it each call waits for the previous job before touching the player.
 * Errors other than cancellation are passed to onFailure. The player is stopped whenever the
 * locked block exits.
 */
package com.aldavia.app.speaking

import com.aldavia.media.PlaybackFocus
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakSession
import com.aldavia.network.TtsEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun SpeakingPlayback.playSpeech(
    previous: Job?,
    voice: String,
    speed: Double,
    text: String,
    started: Long,
    session: SpeakSession,
    playing: PlaybackFocus.Request,
) {
    // Counts calls that are waiting for or holding the lock; the outer finally undoes it even on
    // cancellation or failure.
    SpeakingPlayback.activeCount += 1
    try {
        SpeakingPlayback.cacheLock.withLock {
            // The join runs while the lock is held, so no other call can start until the prior job
            // has finished.
            previous?.join()
            try {
                // Cache key: SHA-256 of namespace, voice, speed and text.
                val digest = MessageDigest.getInstance("SHA-256").digest(
                    "${api.cacheNamespace}\n$voice\n$speed\n$text".toByteArray(Charsets.UTF_8))
                // Hex-encodes the 32 digest bytes into a 64-character file name, for example byte
                // 0x0a becomes "0a".
                val name = digest.joinToString("") { "%02x".format(it) }
                val cache = File(cache, name)
                val cached = withContext(Dispatchers.IO) { readCached(cache) }
                if (cached != null) {
                    // Cached files hold only PCM bytes and no format, so playback starts at a
                    // fixed 24000 Hz.
                    loading = false; player.start(24000); player.write(cached)
                    SpeakingDiagnostics.finish(SpeakingMetric.TTS_FIRST_AUDIO, started); player.drain()
                    return@withLock
                }
                val pcm = ByteArrayOutputStream()
                var received = false
                var cacheable = false
                var first = true
                var format = false
                api.tts(text, voice, speed, session).collect { event ->
                    when (event) {
                        // The player starts once per stream, on its format event, not on every
                        // chunk; a repeated format restarts the stream and discards what came before.
                        is TtsEvent.Format -> {
                            if (format) { pcm.reset(); player.stop(); received = false; cacheable = false }
                            player.start(event.rate)
                            format = true
                        }
                        is TtsEvent.Pcm -> {
                            // Keeps the full stream for the cache; a restarted stream discards it.
                            pcm.write(event.bytes)
                            player.write(event.bytes)
                            if (first) {
                                first = false
                                // Clears loading only if this call's request is still the current
                                // one, so a superseded playback leaves a newer request's indicator
                                // alone.
                                if (this.request === playing) loading = false
                                SpeakingDiagnostics.finish(SpeakingMetric.TTS_FIRST_AUDIO, started)
                            }
                        }
                        is TtsEvent.Quota -> onQuota(event.percent)
                        is TtsEvent.Error -> throw SpeakFailure(event.code, event.scope, event.retryAfter)
                        TtsEvent.End -> { received = true; cacheable = true }
                    }
                }
                // Throws if the stream never finished; the generic catch reports it
                // as an upstream failure, and partial audio is never cached.
                check(received && cacheable)
                // Runs only after the check passes, so only a stream that reached End is written.
                withContext(Dispatchers.IO) { writeCache(cache, pcm) }
                player.drain()
            } catch (error: CancellationException) {
                // Rethrown so that cancellation is not reported through onFailure; the finally
                // still stops the player.
                throw error
            } catch (error: Exception) {
                // Any other exception, including the failed check, is reported as an "upstream"
                // SpeakFailure.
                onFailure(error as? SpeakFailure ?: SpeakFailure("upstream"))
            } finally {
                if (this.request === playing) { loading = false }
                player.stop()
            }
        }
    } finally {
        SpeakingPlayback.activeCount -= 1
    }
}
