/*
 * Re-runs understanding at early stages and passes the current audio only when no original text
 * exists.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.media.Recording

/** 阶段不超过 2 时重新理解：原文为空才附带当前录音，并带上所选释义。 */
internal suspend fun understandClip(stage: Int, run: CoachSession, clipState: MutableState<Recording?>) {
    // At stage 3 nothing runs; at stage 2 with a non-blank original, the wav is passed as null.
    if (stage <= 2) run.understand(clipState.value?.wav.takeIf { run.original.isBlank() }, run.selectedMeaning)
}
