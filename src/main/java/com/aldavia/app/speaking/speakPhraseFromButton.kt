/*
 * Same body as the private speakPhrase, but internal, so it speaks the English text from other
 * files.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.app.AppServices
import com.aldavia.domain.ScenePhrase

internal suspend fun speakPhraseFromButton(
    services: AppServices,
    phrase: ScenePhrase,
    source: Any?,
    slow: MutableState<Boolean>,
) = services.speak(phrase.en, source, slow = slow.value)
