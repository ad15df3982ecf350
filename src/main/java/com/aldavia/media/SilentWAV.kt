package com.aldavia.media

object SilentWAV {
    /** PCM16 WAV of the given length whose samples are all zero. */
    fun make(seconds: Double = 1.0, sampleRate: Int = PCM16WAV.SAMPLE_RATE): ByteArray {
        require(seconds.isFinite() && seconds in 0.0..60.0)
        require(sampleRate in 1..192_000)
        // Two bytes per PCM16 sample, so 1.0 s at 16000 Hz gives 32000 bytes.
        val sampleCount = (seconds * sampleRate).toInt()
        return PCM16WAV.encode(ByteArray(sampleCount * 2), sampleRate)
    }
}
