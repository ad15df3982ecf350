/*
 * Overload of speakPhrase without a source, speaking the English text with slow read once when
 * called.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.app.AppServices
import com.aldavia.domain.ScenePhrase

internal suspend fun speakPhrase(
    services: AppServices,
    phrase: ScenePhrase,
    slow: MutableState<Boolean>,
) = services.speak(phrase.en, slow = slow.value)
