/*
 * Suspending action that calls the model's general refresh each time it is invoked.
 */
package com.aldavia.app.speaking

import kotlinx.coroutines.CoroutineScope

internal class SpeakingHomeRefresh(private val model: SpeakingModel) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        model.refresh()
    }
}
