/*
 * Loads the stored set of known words through bestEffort, giving a nullable set.
 */
package com.aldavia.app

import kotlinx.coroutines.CoroutineScope

internal class LoadKnownWordsBestEffort(private val services: AppServices) {
    suspend operator fun invoke(scope: CoroutineScope): Set<String>? =
        bestEffort { services.wordPrefs.loadKnown() }
}
