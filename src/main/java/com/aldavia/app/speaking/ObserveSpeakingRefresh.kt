/*
 * Suspending action that has the model refresh its quota each time it is invoked.
 */
package com.aldavia.app.speaking

import kotlinx.coroutines.CoroutineScope

internal class ObserveSpeakingRefresh(private val model: SpeakingModel) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        model.refreshQuota()
    }
}
