package com.aldavia.media

import com.aldavia.domain.SentenceScore

/**
 * 一次评测的结果。
 *
 * @property score 评测分数，可为 null。
 * @property code 评测返回的错误码，可为 null。
 */
data class AssessmentResult(
    val score: SentenceScore? = null,
    val code: Int? = null,
)
