package com.aldavia.domain

import java.time.LocalDate

/**
 * 某一天的全部展示数据：一天的照片分组 + 随笔 + 部分统计。
 */
data class ArchiveDay(
    val date: LocalDate,
    val groups: List<PhotoGroup>,
    val hero: DiaryEntry?,           // 当天的随笔，可为空
    val photoCount: Int,             // 照片数
    val newWordCount: Int,           // 该日「新词」数
    val sentenceCount: Int,          // 句子数
)
