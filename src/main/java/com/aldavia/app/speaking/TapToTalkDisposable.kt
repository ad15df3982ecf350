/*
 * Undoes a tap-to-talk effect from the synchronous dispose callback, doing the non-suspending
 * steps directly and moving the one suspending step, cancelling the talk, into a coroutine on
 * scope.
 */
package com.aldavia.app.speaking

import android.media.AudioFocusRequest
import android.media.AudioManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.aldavia.media.TapToTalk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch

/**
 * Removes the lifecycle observer, releases audio focus, reports the change and
 * cancels the current talk when the effect leaves the composition.
 */
@Suppress("LongParameterList")
internal class TapToTalkDisposable(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val manager: AudioManager,
    private val focus: AudioFocusRequest,
    private val scope: CoroutineScope,
    private val latestChange: State<(Boolean) -> Unit>,
    private val talk: TapToTalk,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        manager.abandonAudioFocusRequest(focus)
        latestChange.value(false)
        // UNDISPATCHED begins the cancel on this thread before dispose returns, and the
        // NonCancellable wrapper lets it finish even if scope is cancelled meanwhile.
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            cancelTalkNonCancellable(talk)
        }
    }
}
