/*
 * Defines the ordered processing stages of a photo, each with an integer rawValue used for
 * encoding.
 */
package com.aldavia.domain

import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable

/**
 * 一张照片处理到了哪一步；枚举顺序即先后顺序。
 */
@Serializable(with = PhotoStageSerializer::class)
enum class PhotoStage(val rawValue: Int) {
    VIEWED(0),

    COMPLETED(1),

    SPOKE(2);

    /** COMPLETED 及之后的阶段才允许生成 */
    val allowsGeneration: Boolean get() = this >= COMPLETED

    companion object {
        /**
         * This scans entries for a matching rawValue. A value such as 3 matches nothing and throws
         * SerializationException, so bad input stops decoding instead of falling back to a stage.
         */
        fun of(raw: Int): PhotoStage =
            entries.firstOrNull { it.rawValue == raw }
                ?: throw SerializationException("不认识的照片阶段：$raw")
    }
}
