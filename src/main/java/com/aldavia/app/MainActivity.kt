/*
 * Hosts the app UI: reads launch flags from the intent, then shows a privacy gate until consent is
 * given and the auth host afterwards. Consent is held in Compose state, so accepting swaps the
 * screen in place. It also reports the time from process start to the first drawn frame.
 */
package com.aldavia.app

import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.aldavia.app.auth.AuthHost
import com.aldavia.app.privacy.PrivacyConsent
import com.aldavia.app.privacy.PrivacyGate
import com.aldavia.app.telemetry.TelemetryScreen
import com.aldavia.designsystem.Tp

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableAldaViaEdgeToEdge()

        val app = application as AldaViaApp
        val flags = AppFlags.from(intent)
        // The demo diary only runs on a fresh start, under UI testing or the demo flag.
        val runDemo = savedInstanceState == null && (flags.uiTesting || flags.demoDiary)

        val consent = PrivacyConsent(this)
        setContent {
            // Seeded from the stored consent so a returning user skips the gate, and setting it
            // recomposes the Box below.
            var granted by remember { mutableStateOf(consent.accepted) }
            TelemetryScreen(
                if (granted) null else "consent",
                app.telemetry,
            )
            Box(
                Modifier.fillMaxSize().background(Tp.bg),
                contentAlignment = Alignment.TopStart,
            ) {
                // The auth host is only composed after consent.
                if (granted) AuthHost(app, flags, runDemo)
                else PrivacyGate(
                    { consent.accept(); app.telemetry.accept(); granted = true },
                    this@MainActivity::finish,
                )
            }
        }

        // Time to first frame, measured from process start.
        Choreographer.getInstance().postFrameCallback {
            // Runs once, on the next frame after onCreate. For example, a process start at uptime
            // 10000 ms and a frame at 10850 ms give 850.
            val ms = SystemClock.uptimeMillis() - Process.getStartUptimeMillis()
            app.telemetryFirstFrame(ms)
            AppBackend.firstFrame(ms)
        }
    }
}
