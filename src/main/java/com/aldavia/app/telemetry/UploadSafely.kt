package com.aldavia.app.telemetry

import java.util.concurrent.CancellationException

suspend fun TelemetryRuntime.uploadSafely() {
    try {
        uploadNow()
    } catch (cause: CancellationException) {
        throw cause
    } catch (e: Exception) {
        // Upload failures other than cancellation are ignored.
    }
}
