package com.aldavia.app.speaking

import com.aldavia.media.Recording

/** 录完一段：阶段 1 做理解，其余阶段做评估。 */
internal suspend fun assessRecording(stage: Int, run: CoachSession, value: Recording) {
    // Any stage other than 1, including 0, assesses the wav.
    if (stage == 1) run.understand(original = value.wav) else run.assess(value.wav)
}
