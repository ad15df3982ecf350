package com.aldavia.app.speaking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.aldavia.domain.WordGloss
import com.aldavia.domain.WordQuery
import com.aldavia.network.SpeakApi
import com.aldavia.network.SpeakFailure
import com.aldavia.persistence.LookupCache
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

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

/**
 * Remembers the lookup of [word]. The lookup runs only when the word
 * normalizes and both [api] and [cache] are given; it is run again whenever
 * the state's attempt changes.
 */
@Composable
fun rememberLookup(
    word: String,
    api: SpeakApi?,
    cache: LookupCache?,
): LookupState {
    // A word that fails to normalize becomes null, which disables the lookup instead of throwing
    // during composition.
    val query = remember(word) { runCatching { WordQuery.normalize(word) }.getOrNull() }
    val state = remember(query, api, cache) {
        LookupState(enabled = query != null && api != null && cache != null)
    }
    val attempt = state.attempt
    // Keyed on attempt so that changing it reruns the lookup for the same state.
    LaunchedEffect(state, attempt) {
        if (!state.enabled) return@LaunchedEffect
        state.failed = false
        try {
            val measured = SpeakingDiagnostics.start()
            var fromCache = false
            // Enabled implies query, api and cache are all non-null here.
            val found = cache!!.lookup(query!!, { fromCache = it }, api!!::lookup)
            // A cancelled effect, for example after the word changes, must not write a stale
            // result.
            ensureActive()
            state.result = found
            SpeakingDiagnostics.finish(
                if (fromCache) SpeakingMetric.LOOKUP_CACHED else SpeakingMetric.LOOKUP,
                measured,
            )
        } catch (caught: CancellationException) {
            // Rethrown so cancellation ends the coroutine and is never recorded as a failure.
            throw caught
        } catch (caught: Exception) {
            ensureActive()
            state.failed = true
            // Non-SpeakFailure errors and negative values both give 0, so no countdown starts.
            state.retryAfter = ((caught as? SpeakFailure)?.retryAfter ?: 0).coerceAtLeast(0)
        }
    }
    // Count the retry delay down one second at a time; keyed on the value,
    // so each decrement restarts the effect for the next second.
    val cooldown = state.retryAfter
    LaunchedEffect(state, cooldown) {
        if (state.retryAfter > 0) {
            delay(1_000)
            state.retryAfter = state.retryAfter - 1
        }
    }
    return state
}
