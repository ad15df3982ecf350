package com.aldavia.app.speaking

import org.robolectric.shadows.ShadowAudioRecord

/**
 * Feeds Robolectric's AudioRecord at real-time pace (16 kHz mono PCM16): [words] voiced stretches
 * of 0.4 s, 0.3 s apart, then silence.
 */
fun micSays(words: Int) {
    var sample = 0L
    ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(size / 32L)
            for (i in 0 until size / 2) {
                val t = sample++ % 11_200
                val v = if (sample < words * 11_200L && t < 6_400) (8000 * Math.sin(sample * 0.1)).toInt() else 0
                data[offset + 2 * i] = v.toByte()
                data[offset + 2 * i + 1] = (v shr 8).toByte()
            }
            return size - size % 2
        }
    })
}
