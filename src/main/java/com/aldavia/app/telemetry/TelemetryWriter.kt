/*
 * Wraps the backend's telemetry write as a function that takes an id.
 */
package com.aldavia.app.telemetry

import com.aldavia.app.AppBackend

internal class TelemetryWriter(
    private val backend: AppBackend
) : (Long) -> Unit {
    override fun invoke(id: Long) = backend.telemetryWrite(id)
}
