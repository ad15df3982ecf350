package com.aldavia.domain

import kotlin.math.sqrt

/**
 * Ends a 16-bit little-endian PCM recording once voice has been heard and is
 * followed by enough silence, or once the maximum duration is reached.
 */
class SilenceDetector {
    private var quiet = 0L
    private var samples = 0L
    private var heardVoice = false

    /** True when the session should end. */
    fun accept(pcm: ByteArray, count: Int = pcm.size): Boolean {
        require(count in 0..pcm.size && count % 2 == 0)
        val frames = count / 2
        if (frames == 0) return false
        var sum = 0.0
        for (i in 0 until count step 2) {
            // Little-endian: the low byte is read unsigned and the high byte signed, giving one
            // 16-bit sample.
            val sample = (pcm[i].toInt() and 0xFF or (pcm[i + 1].toInt() shl 8)).toShort()
            sum += sample.toDouble() * sample
        }
        samples += frames
        if (sqrt(sum / frames) >= VOICE_RMS) {
            heardVoice = true
            quiet = 0
        } else if (heardVoice) {
            quiet += frames
        }
        // At 16 kHz, 19,200 quiet frames is 1.2 s and 240,000 frames is 15 s.
        return samples >= SAMPLE_RATE * MAX_SECONDS
            || (heardVoice && quiet * 1000 >= SAMPLE_RATE * SILENCE_MS)
    }

    companion object {
        const val SAMPLE_RATE = 16_000
        const val VOICE_RMS = 600
        const val SILENCE_MS = 1_200L
        const val MAX_SECONDS = 15L
    }
}
