/*
 * Adapts openHint into a no-argument callback, with the services and Boolean hint state fixed at
 * construction.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.app.AppServices

class OpenHintAction(
    private val services: AppServices,
    private val hintState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        openHint(services, hintState)
    }
}
