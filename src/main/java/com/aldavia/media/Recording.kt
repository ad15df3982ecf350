package com.aldavia.media

import java.io.File

/** 一次录音的结果：文件、WAV 数据与时长（秒）。 */
class Recording(
    val file: File,
    val wav: ByteArray,
    val duration: Double,
)
