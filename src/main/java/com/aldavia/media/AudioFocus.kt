/*
 * Requests transient media focus for speech playback and remembers whether it holds it. Repeated
 * acquire calls then request only once, and release abandons focus only after a granted request.
 * Both methods are synchronized on the instance, so `held` and the focus request stay consistent
 * across threads.
 */
package com.aldavia.media

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager

/** Transient audio focus for one speech player; [acquire] and [release] may repeat. */
class AudioFocus(context: Context) {
    private val manager = context.applicationContext.getSystemService(AudioManager::class.java)
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .build()
    private var held = false

    @Synchronized
    fun acquire() {
        if (held) return
        // `held` stays false when there is no AudioManager or the request is refused, so a later
        // acquire tries again.
        held = manager?.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }

    @Synchronized
    fun release() {
        if (!held) return
        held = false
        manager?.abandonAudioFocusRequest(request)
    }

    companion object {
        /** Spoken content played as media. */
        val attributes: AudioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()
    }
}
