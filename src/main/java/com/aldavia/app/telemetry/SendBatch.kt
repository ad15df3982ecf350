/*
 * Sends a batch of telemetry events through the auth runtime's telemetry API.
 */
package com.aldavia.app.telemetry

import com.aldavia.app.auth.AuthRuntime
import com.aldavia.network.telemetry.Batch

suspend fun sendBatch(auth: AuthRuntime, batch: Batch) {
    auth.telemetryApi.events(batch)
}
