/*
 * Non-suspending callback that launches speakWord in the supplied coroutine scope and returns at
 * once; cancelling that scope cancels unfinished calls.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SpeakWordHandler(
    private val scope: CoroutineScope,
    private val services: AppServices
) : (String) -> Unit {
    override fun invoke(word: String) {
        scope.launch {
            services.speakWord(word)
        }
    }
}
