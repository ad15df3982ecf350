package com.aldavia.app.speaking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.aldavia.domain.WordGloss

class LookupState(
    val enabled: Boolean,
) {
    var result by mutableStateOf<WordGloss?>(null)
    var failed by mutableStateOf(false)
    var retryAfter by mutableIntStateOf(0)
    var attempt by mutableIntStateOf(0)

    /**
     * Only increments attempt, and only when enabled, after a failure, and with retryAfter at
     * zero. It never clears failed.
     */
    fun retry() {
        if (enabled && failed && retryAfter == 0) attempt++
    }
}
