/*
 * Turns MediaPlayer's callback playback into one suspending call that returns on completion and
 * fails on a player error or a start failure. Audio focus is taken only after preparation, right
 * before start. stop releases both the player and focus and also runs on cancellation.
 */
package com.aldavia.media

import android.media.MediaPlayer
import java.io.File
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Plays one word file through MediaPlayer; cancellation releases the player. */
class WordAudioPlayer(val focus: AudioFocus) : CloudSpeechSynthesizer.Player {
    private var player: MediaPlayer? = null

    override suspend fun play(file: File, onStarted: () -> Unit): Unit = suspendCancellableCoroutine { continuation ->
        val mediaPlayer = MediaPlayer()
        // Stored so stop can release it. A later play overwrites this reference.
        player = mediaPlayer
        continuation.invokeOnCancellation { stop() }
        try {
            mediaPlayer.setAudioAttributes(AudioFocus.attributes)
            mediaPlayer.setDataSource(file.path)
            mediaPlayer.setOnPreparedListener {
                // Skips starting if the call was cancelled while the player was preparing.
                if (continuation.isActive) {
                    try {
                        focus.acquire()
                        mediaPlayer.start()
                        onStarted()
                    } catch (exception: Exception) {
                        // A failure in focus, start or onStarted ends the call with that
                        // exception.
                        continuation.resumeWithException(exception)
                    }
                }
            }
            mediaPlayer.setOnCompletionListener { if (continuation.isActive) continuation.resume(Unit) }
            mediaPlayer.setOnErrorListener { _, _, _ ->
                if (continuation.isActive) continuation.resumeWithException(IOException("Invalid word audio"))
                // Returning true marks the error as handled, so the completion listener is not
                // called as well.
                true
            }
            // Returns at once. The listeners above decide the result.
            mediaPlayer.prepareAsync()
        } catch (exception: Exception) {
            if (continuation.isActive) continuation.resumeWithException(exception)
        }
    }

    override fun stop() {
        player?.release()
        player = null
        // Focus is released even when there is no player.
        focus.release()
    }
}
