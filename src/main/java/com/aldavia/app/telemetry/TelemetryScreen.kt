/*
 * Ties screen-view reporting to the lifecycle, keyed on name and telemetry, so a change in either
 * restarts the effect.
 */
package com.aldavia.app.telemetry

import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect

/**
 * 屏级采集(PV):页面每次进入 resumed 状态时上报一次。
 */
@Composable
fun TelemetryScreen(name: String?, telemetry: TelemetryRuntime?) {
    if (name == null) return
    LifecycleResumeEffect(name, telemetry) {
        telemetry?.screen(name)
        // There is nothing to undo on pause or dispose.
        onPauseOrDispose { }
    }
}
