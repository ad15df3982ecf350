/*
 * Categories of speaking timings that are passed to SpeakingDiagnostics.finish.
 */
package com.aldavia.app.speaking

enum class SpeakingMetric {
    LOOKUP,
    LOOKUP_CACHED,
    REPLY_FIRST_TEXT,
    TTS_FIRST_AUDIO,
    ASSESSMENT,
    ASSESSMENT_ATTEMPT
}
