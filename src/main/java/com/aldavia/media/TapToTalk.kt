package com.aldavia.media

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Tap-to-talk lifecycle for one recorder. The ownership claim on the recorder is held from
 * start until stop or cancel; the coroutine [lock] serializes start, stop and cancel.
 */
class TapToTalk(
    private val recorder: AudioRecorder,
    private val scope: CoroutineScope,
    private val stopPlayback: suspend () -> Unit,
    private val send: (Recording) -> Unit,
    private val notify: (String) -> Unit,
    private val clock: () -> Long = { System.nanoTime() / 1_000_000 },
    private val maxSeconds: Int = 60,
) {
    data class State(val recording: Boolean = false, val seconds: Int = 0, val finishing: Boolean = false)

    // Backed by the companion map, so every instance sees the same claims.
    val activeOwners: StateFlow<Map<AudioRecorder, TapToTalk>> = owners.asStateFlow()
    private val mutable = MutableStateFlow(State())
    val state: StateFlow<State> = mutable.asStateFlow()
    private val lock = Mutex()
    private var ticker: Job? = null
    private var began = 0L

    /** True when nobody else owns [recorder]. Advisory only — start re-checks atomically. */
    fun available(): Boolean = owners.value[recorder].let { it == null || it === this }

    /** Remove this instance's claim. Identity-scoped so calls on an unregistered instance no-op. */
    private fun relinquish() = synchronized(owners) {
        if (owners.value[recorder] === this) owners.value -= recorder
    }

    suspend fun start(quota: Int) {
        lock.withLock {
            if (quota == 0 || mutable.value.recording || !recorder.hasPermission()) return
            // Atomic test-and-set: the capture-exclusivity claim is taken synchronously
            // (no suspension in the lock) before anyone can start recording.
            synchronized(owners) {
                // Checked again under the monitor, so two instances cannot both claim the same
                // recorder.
                if (!available()) return
                owners.value = owners.value + (recorder to this)
            }
            try {
                stopPlayback()
                // The clock starts after stopPlayback, so time spent stopping playback is not
                // counted.
                began = clock()
                mutable.value = State(recording = true)
                // The callbacks launch on scope instead of calling directly, because stop and
                // cancel wait on lock, which start still holds here.
                recorder.start(
                    { scope.launch { this@TapToTalk.cancel() } },
                    { scope.launch { stop() } },
                )
                ticker = scope.launch {
                    while (isActive) {
                        delay(100)
                        val elapsed = clock() - began
                        // For example, elapsed 61234 ms gives 61 seconds, capped to 60 when
                        // maxSeconds is 60.
                        mutable.value = State(recording = true, seconds = (elapsed / 1000).toInt().coerceAtMost(maxSeconds))
                        // With maxSeconds 60 the limit is 60000 ms, checked about every 100 ms.
                        if (elapsed >= maxSeconds * 1000L) {
                            stop()
                            return@launch
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Cancelled while starting: no notification, only cleanup.
                mutable.value = State()
                // NonCancellable lets the recorder be released even though this coroutine is
                // already cancelled.
                withContext(NonCancellable) { recorder.cancel() }
                relinquish()
                // Rethrown so cancellation keeps propagating to the caller.
                throw e
            } catch (e: Exception) {
                mutable.value = State()
                recorder.cancel()
                relinquish()
                notify("录音暂时不可用，请重试")
            }
        }
    }

    suspend fun stop() {
        lock.withLock {
            if (!mutable.value.recording) return
            val elapsed = clock() - began
            // Finishing until the recording has been sent or dropped.
            mutable.value = State(finishing = true)
            val job = ticker
            ticker = null
            // A ticker self-stopping at the limit must not cancel itself mid-withLock.
            if (job !== coroutineContext[Job]) job?.cancel()
            try {
                // Recordings shorter than 500 ms are discarded and a notice is sent.
                if (elapsed >= 500) {
                    recorder.stop()?.let(send)
                } else {
                    recorder.cancel()
                    notify("说话时间太短")
                }
            } catch (e: CancellationException) {
                // Cancelled mid-stop: no notification, but the recorder is still cancelled.
                withContext(NonCancellable) { recorder.cancel() }
                throw e
            } catch (e: Exception) {
                // Stopping failed: drop the recording and report it.
                recorder.cancel()
                notify("录音暂时不可用，请重试")
            } finally {
                // Runs on every path, including cancellation, so the state always returns to idle
                // and the claim is released.
                mutable.value = State()
                relinquish()
            }
        }
    }

    /** Resets to idle and drops any recording; completes even when the caller is cancelled. */
    suspend fun cancel() {
        withContext(NonCancellable) {
            lock.withLock {
                // Read before the reset, because the recorder is only cancelled if a recording was
                // running.
                val wasRecording = mutable.value.recording
                mutable.value = State()
                ticker?.cancel()
                ticker = null
                try {
                    if (wasRecording) recorder.cancel()
                } finally {
                    // Releases the claim even if recorder.cancel throws.
                    relinquish()
                }
            }
        }
    }

    companion object {
        /**
         * The instance currently owning each recorder. cancel() only relinquishes a claim
         * it owns, so co-located instances cannot tear down each other's claim.
         */
        private val owners = MutableStateFlow<Map<AudioRecorder, TapToTalk>>(emptyMap())
    }
}
