/*
 * Plays one raw audio resource as a preview and holds audio focus only while a player exists. Each
 * play call first stops any earlier clip, and completion, error or a failed setup all end in
 * stop(), which releases both the player and focus.
 */
package com.aldavia.app.speaking

import android.content.Context
import android.media.MediaPlayer
import com.aldavia.media.AudioFocus
import java.io.IOException

class VoicePreview(private val context: Context) {
    private val focus = AudioFocus(context)
    private var player: MediaPlayer? = null

    val active get() = player != null

    fun stop() {
        player?.release()
        player = null
        focus.release()
    }

    @Throws(IOException::class)
    fun play(resource: Int) {
        stop()
        try {
            val created = MediaPlayer()
            // Stored before setup so that stop() in the catch block releases a half-built player
            // if any step below throws.
            player = created
            created.setAudioAttributes(AudioFocus.attributes)
            context.resources.openRawResourceFd(resource).use {
                created.setDataSource(it.fileDescriptor, it.startOffset, it.length)
            }
            // The identity check stops a callback from a player that has since been replaced from
            // tearing down the newer one.
            created.setOnCompletionListener { if (player === it) stop() }
            created.setOnErrorListener { _, _, _ -> stop(); true }
            created.prepare()
            // Focus is requested only after prepare() succeeds, so a resource that fails to load
            // never takes focus.
            focus.acquire()
            created.start()
        } catch (e: Exception) {
            stop()
            throw e
        }
    }
}
