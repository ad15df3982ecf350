/*
 * When the lifecycle stops or the effect is disposed, resets playback state: the speed menu
 * closes, speech stops and nothing stays marked as playing.
 */
package com.aldavia.app.poster

import androidx.compose.runtime.MutableState
import androidx.lifecycle.compose.LifecycleStartStopEffectScope
import androidx.lifecycle.compose.LifecycleStopOrDisposeEffectResult
import com.aldavia.app.AppServices
import kotlinx.coroutines.Job

internal fun LifecycleStartStopEffectScope.PosterStopEffect(
    services: AppServices,
    speedMenu: MutableState<String?>,
    speechJob: MutableState<Job?>,
    playing: MutableState<String?>,
): LifecycleStopOrDisposeEffectResult =
    onStopOrDispose {
        speedMenu.value = null
        // The job is null when no speech coroutine is running, and then only the service stop
        // applies.
        speechJob.value?.cancel()
        services.stopSpeech()
        playing.value = null
    }
