/*
 * Plays 24 kHz 16-bit mono PCM through a streaming AudioTrack while holding audio focus. start
 * builds a fresh track and begins playback. write pushes bytes without blocking and retries while
 * the buffer is full. drain pads with silence and waits for the play head to reach the written
 * frame count, and stop releases the track and focus. write and drain compare the shared track
 * reference with the track they began on, so a concurrent stop or restart ends them.
 */
package com.aldavia.media

import android.content.Context
import android.media.AudioFormat
import android.media.AudioTrack
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/** Streams 24 kHz signed 16-bit mono PCM. */
class StreamingPcmPlayer(context: Context) {
    private val focus = AudioFocus(context)
    @Volatile
    private var track: AudioTrack? = null
    /**
     * Counts frames written to the current track. It is reset in start and compared with the play
     * head in drain.
     */
    private var frames = 0L

    @Synchronized
    fun start(rate: Int) {
        require(rate == 24000)
        stop()
        val minimum = AudioTrack.getMinBufferSize(
            rate,
            AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
        )
        require(minimum > 0)
        // The buffer is at least 4800 bytes, which is 2400 frames or 100 ms at 24 kHz.
        val created = AudioTrack.Builder()
            .setAudioAttributes(AudioFocus.attributes)
            .setAudioFormat(AudioFormat.Builder()
                .setSampleRate(rate)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(max(minimum, 4800))
            .build()
        track = created
        frames = 0L
        focus.acquire()
        created.play()
    }

    suspend fun write(bytes: ByteArray) = withContext(Dispatchers.IO) {
        require(bytes.size % Short.SIZE_BYTES == 0)
        val current = track ?: throw CancellationException("Playback stopped")
        var offset = 0
        while (offset < bytes.size) {
            ensureActive()
            val count = synchronized(this@StreamingPcmPlayer) {
                if (track !== current) throw CancellationException("Playback stopped")
                current.write(bytes, offset, bytes.size - offset, AudioTrack.WRITE_NON_BLOCKING)
                    .also { if (it > 0) frames += it / Short.SIZE_BYTES }
            }
            check(count >= 0) { "PCM playback failed" }
            if (count == 0) {
                delay(5)
            } else {
                offset += count
            }
        }
    }

    suspend fun drain() {
        val draining = track ?: return
        // Pads with silence up to the track's buffer size in frames. For example, 1000 frames
        // written to a 2400-frame buffer adds 1400 zero frames, or 2800 bytes.
        val padding = (draining.bufferSizeInFrames - frames).coerceAtLeast(0L).toInt()
        if (padding > 0) write(ByteArray(padding * Short.SIZE_BYTES))
        while (synchronized(this@StreamingPcmPlayer) {
                // The play head is an unsigned 32-bit counter, so it is masked to a non-negative
                // Long before the comparison.
                track === draining && (draining.playbackHeadPosition.toLong() and 0xffffffffL) < frames
            }) {
            delay(10)
        }
    }

    @Synchronized
    fun stop() {
        val old = track
        track = null
        if (old != null) {
            runCatching { old.pause(); old.flush() }
            old.release()
        }
        focus.release()
    }
}
