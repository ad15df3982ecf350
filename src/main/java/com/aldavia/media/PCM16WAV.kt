/*
 * Builds and checks 16-bit mono PCM WAV files with a fixed 44-byte header. encode writes the
 * header fields at the exact offsets that durationSeconds later reads back, so a file from encode
 * passes every check there.
 */
package com.aldavia.media

import java.nio.ByteBuffer
import java.nio.ByteOrder

/** PCM 16 位单声道 WAV 编解码。 */
object PCM16WAV {
    const val SAMPLE_RATE = 16_000
    const val MAX_SECONDS = 60
    /**
     * 16,000 samples per second × 2 bytes × 60 seconds = 1,920,000 bytes.
     */
    const val MAX_BYTES = SAMPLE_RATE * 2 * MAX_SECONDS

    fun durationSeconds(wav: ByteArray): Double? {
        // Anything shorter than the 44-byte header cannot be parsed, so it returns null.
        if (wav.size < 44) return null
        val buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        if (
            String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(wav, 8, 8, Charsets.US_ASCII) != "WAVEfmt " ||
            String(wav, 36, 4, Charsets.US_ASCII) != "data"
        ) return null
        val rate = buffer.getInt(24)
        val dataSize = buffer.getInt(40)
        // The file is accepted only as an exact single-channel 16-bit PCM layout whose data chunk
        // fills the rest of the file; any other field value returns null.
        if (
            buffer.getInt(4) != wav.size - 8 ||
            buffer.getInt(16) != 16 ||
            buffer.getShort(20).toInt() != 1 ||
            buffer.getShort(22).toInt() != 1 ||
            buffer.getShort(32).toInt() != 2 ||
            buffer.getShort(34).toInt() != 16 ||
            rate !in 1..192_000 ||
            buffer.getInt(28) != rate * 2 ||
            dataSize != wav.size - 44 ||
            dataSize % 2 != 0
        ) return null
        // At 16,000 Hz, 32,000 data bytes give 32,000 / 32,000 = 1.0 second.
        return dataSize.toDouble() / (rate * 2)
    }

    fun encode(pcm: ByteArray, sampleRate: Int = SAMPLE_RATE): ByteArray {
        require(sampleRate in 1..192_000)
        require(pcm.size % 2 == 0) { "PCM 必须包含完整的 16 位采样" }
        // The limit scales with the rate: at 16,000 Hz at most 1,920,000 bytes are allowed.
        require(pcm.size <= sampleRate * MAX_SECONDS * 2) { "录音不能超过 $MAX_SECONDS 秒" }
        return ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".encodeToByteArray())
            // 36 + data size equals the total size minus 8, which is what durationSeconds checks
            // at offset 4.
            putInt(36 + pcm.size)
            put("WAVEfmt ".encodeToByteArray())
            putInt(16)
            putShort(1)
            putShort(1)
            putInt(sampleRate)
            putInt(sampleRate * 2)
            putShort(2)
            putShort(16)
            put("data".encodeToByteArray())
            putInt(pcm.size)
            put(pcm)
        }.array()
    }
}
