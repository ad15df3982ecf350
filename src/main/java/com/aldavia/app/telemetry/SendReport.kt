/*
 * Sends one crash report through the auth runtime's telemetry API.
 */
package com.aldavia.app.telemetry

import com.aldavia.app.auth.AuthRuntime
import com.aldavia.network.telemetry.CrashReport

suspend fun sendReport(auth: AuthRuntime, report: CrashReport) {
    auth.telemetryApi.report(report)
}
