package com.aldavia.app.speaking

import android.animation.ValueAnimator
import android.database.ContentObserver
import android.os.Handler
import androidx.compose.runtime.MutableState

/** Updates whether animators are enabled when the observed setting changes. */
internal class MotionSettingObserver(
    private val enabled: MutableState<Boolean>,
    handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // The global setting is reread rather than using selfChange, so every notification
        // refreshes the value.
        enabled.value = ValueAnimator.areAnimatorsEnabled()
    }
}
