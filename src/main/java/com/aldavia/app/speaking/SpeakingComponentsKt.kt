/*
 * Keeps a request's result, loading flag and failed flag in Compose MutableState cells, read and
 * written through small private accessors. The request helper runs a suspend call in the given
 * scope, stores its result and tracks loading and failure on those cells.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.network.NaturalResult
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun userBubbleResult(state: MutableState<NaturalResult>): NaturalResult = state.value

private fun setUserBubbleResult(state: MutableState<NaturalResult>, value: NaturalResult) {
    state.value = value
}

private fun userBubbleFlagA(state: MutableState<Boolean>): Boolean = state.value

private fun setUserBubbleFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUserBubbleLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setUserBubbleLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isUserBubbleFailed(state: MutableState<Boolean>): Boolean = state.value

private fun setUserBubbleFailed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Starts a request unless one is already running; a failure other than cancellation sets the failed flag.
private fun userBubbleRequest(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    onNatural: suspend () -> NaturalResult,
    failed: MutableState<Boolean>,
    sink: MutableState<NaturalResult>,
) {
    if (isUserBubbleLoading(loading)) return
    scope.launch {
        setUserBubbleLoading(loading, true)
        // Clears any earlier failure so a retry starts with the failed flag off.
        setUserBubbleFailed(failed, false)
        try {
            val result = onNatural()
            setUserBubbleResult(sink, result)
        } catch (cancelled: CancellationException) {
            // Rethrown so cancellation is not recorded as a failure and the coroutine still ends
            // as cancelled.
            throw cancelled
        } catch (_: Exception) {
            setUserBubbleFailed(failed, true)
        } finally {
            // Runs on success, failure and cancellation alike, so the loading guard never stays
            // set and later requests can start.
            setUserBubbleLoading(loading, false)
        }
    }
}
