package com.aldavia.network.telemetry

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One crash report. `report_id` defaults to a random UUID when not given.
 */
@Serializable
public data class CrashReport(
    val report_id: String = UUID.randomUUID().toString(),
    val kind: String,
    val occurred_at: String? = null,
    val app_version: String,
    val build: String,
    val os_version: String? = null,
    val device_class: String,
    val exception_type: String? = null,
    val duration_ms: Long? = null,
    val frames: List<String>,
)
