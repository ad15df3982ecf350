/*
 * Runs one conversation turn, spoken, typed or an opening prompt: each entry point stores a
 * request and optional audio, then run() launches a job that transcribes audio if needed, may
 * start a separate pronunciation-scoring job, and streams the reply into a StateFlow. A generation
 * counter, bumped by run(), cancel() and close(), lets a late score see that its turn is stale.
 * Failures become user-facing error text and may set a back-off that retry() respects. While a
 * request job is active, further run() calls are ignored.
 */
package com.aldavia.network

import com.aldavia.domain.DifficultyController
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.ShouldScore
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class SpeakingTurn(
    private val api: SpeakApi, private val session: SpeakSession, private val scope: CoroutineScope,
    private val assess: suspend (ByteArray, String) -> SentenceScore?,
    private val nowMillis: () -> Long = { System.nanoTime() / 1_000_000 },
    private val onEvent: (ReplyEvent) -> Unit = {}
) {
    private val mutable = MutableStateFlow(SpeakingTurnState())
    val state: StateFlow<SpeakingTurnState> = mutable.asStateFlow()
    // Called at most once per instance, because scoreReported is set and never cleared.
    var onScore: (String, SentenceScore) -> Unit = { _, _ -> }
    private var request: ReplyRequest? = null
    private var wav: ByteArray? = null
    // Epoch for score jobs: a score is applied only if no run(), cancel() or close() happened
    // after its turn started.
    private var generation = 0
    private var requestJob: Job? = null
    private var scoreJob: Job? = null
    private var retryAt = 0L
    private var scoreReported = false
    fun sendAudio(audio: ByteArray, template: ReplyRequest) { wav = audio; request = template.copy(typed = false); run() }
    fun sendText(text: String, template: ReplyRequest) {
        // Blank text or more than 400 characters throws IllegalArgumentException.
        require(text.isNotBlank() && text.length <= 400)
        wav = null; request = template.copy(userText = text, typed = true); run()
    }
    fun open(template: ReplyRequest) {
        require(template.opening && template.mode == "talk")
        wav = null; request = template.copy(userText = "", typed = false); run()
    }
    // Re-runs the stored request and audio only once the back-off has passed and the turn is
    // neither busy nor completed.
    fun retry() { if (nowMillis() >= retryAt && !mutable.value.busy && !mutable.value.completed) run() }
    private fun run() {
        if (requestJob?.isActive == true) return
        val template = request ?: return
        val audio = wav
        val epoch = ++generation
        scoreJob?.cancel()
        // Starting a turn replaces the whole state, dropping the previous reply, score and error.
        mutable.value = SpeakingTurnState(user = if (template.typed) template.userText else "", busy = true, typed = template.typed)
        requestJob = scope.launch {
            try {
                // Opening turns send empty user text; a spoken turn with no stored audio ends with
                // the retry prompt instead of calling ASR.
                val user = if (template.opening) "" else if (template.typed) template.userText else api.asr(audio ?: return@launch mutable.update { it.copy(busy = false, error = "没听清，再说一次？") }, null, session)
                if (user.isBlank() && !template.opening) {
                    mutable.update { it.copy(busy = false, error = "没听清，再说一次？") }
                    wav = null; return@launch
                }
                mutable.update { it.copy(user = user) }
                // Only spoken, non-opening turns that ShouldScore accepts are scored, in a
                // separate job so the reply stream is not held up.
                if (!template.opening && !template.typed && ShouldScore.accepts(user)) {
                    mutable.update { it.copy(scoring = true) }
                    scoreJob = scope.launch {
                        // Timeout or any exception yields a null score; cancellation is rethrown
                        // so cancel() and close() still stop the job.
                        val score = try { withTimeoutOrNull(15_000) { assess(audio!!, ShouldScore.reference(user)) } }
                            catch (e: CancellationException) { throw e } catch (e: Exception) { null }
                        // A newer turn or a cancel makes this score stale
                        if (epoch == generation) {
                            mutable.update { it.copy(score = score, scoring = false) }
                            if (score != null && !scoreReported) { scoreReported = true; onScore(user, score) }
                        }
                    }
                }
                var completed = false
                var remoteError = false
                val nextRequest = template.copy(
                    userText = user,
                    slow = template.slow || (template.mode != "scene" && DifficultyController.slow(user)),
                    history = template.history.takeLast(24)
                )
                api.reply(nextRequest, session).collect { event ->
                    if (completed) return@collect
                    if (event is ReplyEvent.Error) { remoteError = true; throw SpeakFailure(event.code, event.scope, event.retryAfter) }
                    when (event) {
                        is ReplyEvent.Delta -> mutable.update { it.copy(ai = it.ai + event.text) }
                        is ReplyEvent.Reply -> mutable.update { it.copy(ai = event.en) }
                        is ReplyEvent.Natural -> mutable.update { it.copy(natural = event.result) }
                        // On a normal End the audio is released and the turn marked completed,
                        // which also blocks retry().
                        ReplyEvent.End -> { completed = true; if (!remoteError) { wav = null; mutable.update { it.copy(busy = false, completed = true) } } }
                        else -> {}
                    }
                    onEvent(event)
                }
                // A stream that ends without End counts as a failure and shows the generic retry
                // message.
                if (!completed) throw IOException("incomplete_stream")
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                val failure = e as? SpeakFailure
                // Server back-off: block retry() until the given delay has passed
                if (failure?.code in setOf("busy", "rate_limited")) retryAt = nowMillis() + (failure?.retryAfter ?: 0).coerceAtLeast(0) * 1_000L
                // Only not_found and a speak-scoped daily_limit are passed on to onEvent as
                // errors.
                if (failure?.code == "not_found" || failure?.code == "daily_limit" && failure.scope == "speak") onEvent(ReplyEvent.Error(failure!!.code, failure.scope))
                mutable.update { it.copy(busy = false, error = when {
                    failure?.code == "content_blocked" -> "这句话暂时没法回应，换个说法试试"
                    failure?.code == "daily_limit" && failure.scope == "speak" -> "今天的口语额度用完了，明天 0 点恢复"
                    else -> "发送失败，点击重试"
                }) }
            }
        }
    }
    // Waits up to 15 s for a pending score, then cancels whatever remains and clears the scoring
    // flag.
    suspend fun finishScoring() { withTimeoutOrNull(15_000) { scoreJob?.join() }; scoreJob?.cancelAndJoin(); mutable.update { it.copy(scoring = false) } }
    fun cancel() {
        // A turn that had not completed loses its partial reply and shows the retry prompt; a
        // completed reply is kept.
        generation++
        requestJob?.cancel()
        scoreJob?.cancel()
        if (!mutable.value.completed) mutable.update { it.copy(ai = "", scoring = false, busy = false, error = "发送失败，点击重试") }
        else mutable.update { it.copy(scoring = false) }
    }
    // Clears the stored request as well, so later retry() calls do nothing.
    fun close() { generation++; requestJob?.cancel(); scoreJob?.cancel(); wav = null; request = null }
}
