package com.aldavia.app.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CompletableDeferred

/**
 * Asks for RECORD_AUDIO and answers whether it is granted. A request is noted as `mic_requested`
 * in the "speaking_ui" preferences, which the record button reads to show its blocked state.
 */
@Composable
fun rememberMicPermission(): suspend () -> Boolean {
    val context = LocalContext.current
    val pending = remember { arrayOfNulls<CompletableDeferred<Boolean>>(1) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        pending[0]?.complete(granted)
    }
    return remember(context, launcher) {
        suspend {
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) true
            else {
                context.getSharedPreferences("speaking_ui", Context.MODE_PRIVATE).edit()
                    .putBoolean("mic_requested", true).apply()
                val answer = CompletableDeferred<Boolean>().also { pending[0] = it }
                launcher.launch(Manifest.permission.RECORD_AUDIO)
                answer.await()
            }
        }
    }
}
