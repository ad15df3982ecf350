/*
 * Speaks a phrase's English text through services.speak, passing the source and the slow flag's
 * value at call time.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.app.AppServices
import com.aldavia.domain.ScenePhrase

private suspend fun speakPhrase(
    services: AppServices,
    phrase: ScenePhrase,
    source: Any?,
    slow: MutableState<Boolean>,
) = services.speak(phrase.en, source, slow = slow.value)
