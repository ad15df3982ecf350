package com.aldavia.app.auth

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendSmsAndStartRetry(runtime: AuthRuntime, phone: String, retryAt: MutableState<Long>) {
    // If sending throws, retryAt keeps its old value and no new wait starts.
    withContext(Dispatchers.IO) { runtime.api.sms(phone) }
    // A new code may be requested one minute after this one was sent.
    retryAt.value = SystemClock.elapsedRealtime() + 60_000L
}
