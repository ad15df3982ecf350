/*
 * Sends telemetry batches and crash reports by POST through an authorized session call, passing
 * 204 as the expected status to Http.json.
 */
package com.aldavia.network

import com.aldavia.network.telemetry.Batch
import com.aldavia.network.telemetry.CrashReport
import com.aldavia.network.telemetry.TelemetryData
import kotlinx.serialization.json.jsonObject

class TelemetryApi(
    private val http: Http,
    private val session: Session,
) {
    suspend fun events(batch: Batch) {
        send("/v1/events", TelemetryData.json.encodeToString(Batch.serializer(), batch))
    }

    suspend fun report(report: CrashReport) {
        send("/v1/crashes", TelemetryData.json.encodeToString(CrashReport.serializer(), report))
    }

    /**
     * The body string is parsed back into a JsonObject for http.request; jsonObject throws
     * IllegalArgumentException if the element is not an object.
     */
    private suspend fun send(path: String, body: String) {
        // The lambda's parameter it is passed as the fourth argument of http.request.
        session.authorized(false) {
            http.json(
                http.request(
                    path,
                    "POST",
                    TelemetryData.json.parseToJsonElement(body).jsonObject,
                    it,
                ),
                204,
            )
        }
    }
}
