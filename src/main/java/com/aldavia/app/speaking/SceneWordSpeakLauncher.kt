/*
 * Speaks the word's English example sentence in a new coroutine, passing the caller's source
 * through to services.speak unchanged.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.SceneWord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SceneWordSpeakLauncher(
    private val scope: CoroutineScope,
    private val services: AppServices,
    private val word: SceneWord,
) : (Any) -> Unit {
    override fun invoke(source: Any) {
        scope.launch { services.speak(word.exampleEn, source = source) }
    }
}
