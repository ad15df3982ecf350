package com.aldavia.app.telemetry

suspend fun TelemetryRuntime.logoutUpload() {
    // Wait for any in-flight delivery before the final upload.
    sending?.join()
    // When nothing is in flight, the upload starts right away.
    uploadNow()
}
