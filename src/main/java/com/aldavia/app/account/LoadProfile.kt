/*
 * Asks the given services to load the profile from a coroutine.
 */
package com.aldavia.app.account

import com.aldavia.app.AppServices

suspend fun loadProfileOnce(services: AppServices) {
    services.loadProfile()
}
