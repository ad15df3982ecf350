/*
 * Wraps a shutter call as a no-argument function object: each invoke passes the services, model,
 * scope, capture and access states, camera session, sample flag, context and flash animation
 * straight to shutter.
 */
package com.aldavia.app.capture

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState
import com.aldavia.app.AppServices
import kotlinx.coroutines.CoroutineScope

/**
 * Implementing () -> Unit lets an instance go wherever a plain callback is expected.
 */
internal class ShutterAction(
    private val services: AppServices,
    private val model: CaptureModel,
    private val scope: CoroutineScope,
    private val captured: MutableState<Boolean>,
    private val camera: CameraSession,
    private val canUseSample: Boolean,
    private val context: Context,
    private val access: MutableState<CameraSession.Access>,
    private val flash: Animatable<Float, AnimationVector1D>,
) : () -> Unit {
    override fun invoke() {
        shutter(services, model, scope, captured, camera, canUseSample, context, access, flash)
    }
}
