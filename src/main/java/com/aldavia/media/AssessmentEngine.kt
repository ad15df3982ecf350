package com.aldavia.media

/**
 * 语音评测能力的抽象。
 *
 * 每次调用自己携带 [AssessmentWarrant]。
 */
interface AssessmentEngine {
    /**
     * 评测 [wav] 中的发音。
     *
     * @param wav WAV 音频字节。
     * @param text 被朗读的参考文本；[word] 为 true 时即为该词。
     * @param word 词级评测（true）还是句级评测（false）。
     * @param warrant 本次调用所用的凭据。
     * @param accent 发音基准，默认 `am`。
     * @return 评测结果。
     * @throws CancellationException 协程被取消。
     */
    suspend fun evaluate(wav: ByteArray, text: String, word: Boolean, warrant: AssessmentWarrant, accent: String = "am"): AssessmentResult

    /**
     * 释放持有的系统资源。
     */
    fun release()
}
