/*
 * Passes a recording's WAV data, expected text and session to api.asr and returns its string.
 */
package com.aldavia.app.speaking

import com.aldavia.media.Recording
import com.aldavia.network.SpeakSession

internal suspend fun SpeakingModel.asrTranscript(
    recording: Recording,
    expected: String,
    protectedSession: SpeakSession,
): String = api.asr(recording.wav, expected, protectedSession)
