/*
 * Saves the profile if a store exists; returns true even without one.
 */
package com.aldavia.app

import com.aldavia.persistence.LocalProfile

internal suspend fun AppServices.saveProfileUpdate(updated: LocalProfile): Boolean {
    profileStore?.save(updated)
    return true
}
