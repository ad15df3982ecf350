/*
 * Asks AppBackend for the speaking quota, passing the selected API, which may be null.
 */
package com.aldavia.app

import com.aldavia.network.AldaViaApi

internal class SpeakingQuotaFunction(private val selectedApi: AldaViaApi?) {
    suspend operator fun invoke() = AppBackend.speakingQuota(selectedApi)
}
