/*
 * A random profile is used when the store is missing or yields null.
 */
package com.aldavia.app

import com.aldavia.persistence.LocalProfile

internal suspend fun AppServices.loadProfileOrRandom(): LocalProfile =
    profileStore?.loadOrCreate() ?: LocalProfile.random()
