/*
 * Callback that, for each source it receives, launches a coroutine in scope that runs a new
 * SpeakWordAction for the fixed word.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.SceneWord
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SpeakWordLauncher(
    private val scope: CoroutineScope,
    private val services: AppServices,
    private val word: SceneWord
) : (Any) -> Unit {
    override fun invoke(source: Any) {
        scope.launch { SpeakWordAction(services, word, source).invoke() }
    }
}
