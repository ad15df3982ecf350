/*
 * Each hook returns its argument unchanged, or zero for start, so callers keep their wrapped
 * objects as they are.
 */
package com.aldavia.app.speaking

import com.aldavia.media.AssessmentEngine
import com.aldavia.media.PronunciationAssessor
import com.aldavia.media.SsoundAssessor
import com.aldavia.network.SpeakApi

// Pass-through hooks; timing is not recorded.
object SpeakingDiagnostics {
    fun start(): Long = 0L
    fun finish(metric: SpeakingMetric, start: Long) = Unit
    fun engine(value: AssessmentEngine): AssessmentEngine = value
    fun api(value: SpeakApi): SpeakApi = value
    /**
     * Returning an SsoundAssessor as a PronunciationAssessor compiles only because it implements
     * that interface.
     */
    fun assessor(value: SsoundAssessor): PronunciationAssessor = value
}
