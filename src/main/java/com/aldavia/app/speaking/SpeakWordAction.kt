/*
 * Suspending action that hands word.en and an opaque caller-supplied source to services.speakWord.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.SceneWord

internal class SpeakWordAction(
    private val services: AppServices,
    private val word: SceneWord,
    private val source: Any
) {
    suspend operator fun invoke() {
        services.speakWord(word.en, source)
    }
}
