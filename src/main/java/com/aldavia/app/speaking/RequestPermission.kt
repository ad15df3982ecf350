/*
 * Forwards its arguments unchanged to askPermission, the same call startOrStopRecording makes when
 * the recording permission is missing.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/** Asks for the recording permission. */
internal suspend fun requestPermission(
    requesting: MutableState<Boolean>,
    latestStop: State<suspend () -> Unit>,
    latestPermission: State<suspend () -> Boolean>,
    permissionDenied: MutableState<Boolean>,
) {
    askPermission(requesting, latestStop, latestPermission, permissionDenied)
}
