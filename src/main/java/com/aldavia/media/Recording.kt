package com.aldavia.media

import java.io.File

/** 一次录音的结果：文件、WAV 数据与时长（秒）。 */
class Recording(
    val file: File,
    val wav: ByteArray,
    val duration: Double,
)

/** Encodes 16 kHz mono PCM16 as WAV and writes it to a new file in [directory]. */
fun writeRecording(pcm: ByteArray, directory: () -> File): Recording {
    val wav = PCM16WAV.encode(pcm)
    val file = File.createTempFile("take-", ".wav", directory())
    file.writeBytes(wav)
    return Recording(file, wav, checkNotNull(PCM16WAV.durationSeconds(wav)))
}
