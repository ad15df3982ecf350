/*
 * Callback that stores each given text in services.toast, replacing any earlier value.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices

internal class SetToast(
    private val services: AppServices
) : (String) -> Unit {
    override fun invoke(text: String) {
        services.toast = text
    }
}
