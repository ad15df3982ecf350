/*
 * Plays one word's audio in a given voice, reading it from a local cache or else fetching it from
 * the API and storing it. Calls run one at a time under the shared cacheLock, each first awaiting
 * the previous job, while activeCount counts those running or waiting.
 */
package com.aldavia.app.speaking

import com.aldavia.media.PlaybackFocus
import com.aldavia.network.SpeakFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal suspend fun SpeakingPlayback.playWordAudio(
    previous: Job?,
    word: String,
    voice: String,
    playing: PlaybackFocus.Request,
    started: Long
) {
    // Counted before taking the lock, so waiting calls count too; the outer finally undoes it even
    // if cancelled.
    SpeakingPlayback.activeCount += 1
    try {
        SpeakingPlayback.cacheLock.withLock {
            previous?.join()
            try {
                var file = withContext(Dispatchers.IO) {
                    CachedWordLookup(this@playWordAudio, word, voice)()
                }
                if (file != null) {
                    refreshWord(word, voice, file)
                } else {
                    // A null response becomes an exception, which the generic catch turns into an
                    // upstream SpeakFailure.
                    val bytes = api.voiceWordAudio(word, voice) ?: error("Required value was null.")
                    file = withContext(Dispatchers.IO) {
                        WordAudioStore(this@playWordAudio, word, voice, bytes)()
                    }
                    SpeakingPlayback.checkedWords.add("$voice|$word")
                }
                wordPlayer.play(file) {
                    loading = false
                    SpeakingDiagnostics.finish(SpeakingMetric.TTS_FIRST_AUDIO, started)
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so it isn't reported through onFailure as a speak
                // error.
                throw error
            } catch (error: Exception) {
                onFailure(error as? SpeakFailure ?: SpeakFailure("upstream"))
            } finally {
                // Only clear the loading state if no newer request has taken over
                if (request === playing) {
                    loading = false
                }
                wordPlayer.stop()
            }
        }
    } finally {
        SpeakingPlayback.activeCount -= 1
    }
}
