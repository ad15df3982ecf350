/*
 * Runs one scene dialogue as a series of speaking turns. send builds a reply request from the
 * visible history and the task flags, appends a SpeakingTurn, and reacts to its streamed events by
 * updating tasks, quota, failures and playback. The Compose state properties have private setters,
 * so only this class changes them. Once all tasks are done or MAX_ROUNDS turns have completed,
 * finish waits for every turn's scoring, records the stars, and loadReview fetches a review of the
 * kept user lines. close stops every turn and the audio.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.aldavia.app.bestEffort
import com.aldavia.domain.SceneDialog
import com.aldavia.domain.SceneRules
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.StarRule
import com.aldavia.network.ReplyEvent
import com.aldavia.network.ReplyRequest
import com.aldavia.network.SpeakBoard
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakMessage
import com.aldavia.network.SpeakReview
import com.aldavia.network.SpeakSession
import com.aldavia.network.SpeakingTurn
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** 情景对话：按任务推进，完成全部任务或达到轮数上限即结束。 */
class SceneConversation(
    val dialog: SceneDialog,
    private val model: SpeakingModel,
    private val scope: CoroutineScope,
    private val assess: suspend (ByteArray, String) -> SentenceScore?,
    private val event: (String, JsonObject) -> Unit,
    val playback: SpeakingPlayback,
) {
    val session = SpeakSession(SpeakBoard.SCENE)
    val turns: SnapshotStateList<SpeakingTurn> = mutableStateListOf<SpeakingTurn>()
    /**
     * One flag per scene task; a Tasks event merges the server's progress through
     * SceneRules.tasks.
     */
    var tasks by mutableStateOf(List(3) { false }); private set
    var reviewing by mutableStateOf(false); private set
    var settling by mutableStateOf(false); private set
    var stars by mutableStateOf<Int?>(null); private set
    var review by mutableStateOf<SpeakReview?>(null); private set
    var reviewError by mutableStateOf(false); private set
    var saveError by mutableStateOf(false); private set
    /**
     * Withdrawn turns lose their user line in history and review lines, while the AI reply stays
     * in history.
     */
    var recalled by mutableStateOf<Set<SpeakingTurn>>(emptySet()); private set
    var deleted by mutableStateOf<Set<SpeakingTurn>>(emptySet()); private set
    var reviewLines by mutableStateOf<List<String>?>(null); private set

    /**
     * Only completed turns count toward rounds, scores and history.
     */
    val successful get() = turns.filter { it.state.value.completed }
    val scores get() = successful.mapNotNull { it.state.value.score }
    /**
     * With tasks [true, false, true], the dialogue still ends after 12 completed turns.
     */
    val ended get() = tasks.all { it } || successful.size >= MAX_ROUNDS
    val busy get() = turns.lastOrNull()?.state?.value?.busy == true

    fun recall(turn: SpeakingTurn) { if (canChange(turn)) recalled = recalled + turn }
    fun remove(turn: SpeakingTurn) { if (canChange(turn)) deleted = deleted + turn }
    /**
     * Edits are refused while a turn streams, during review or settling, or while any unfinished
     * turn holds an error; each turn can be withdrawn once.
     */
    fun canChange(turn: SpeakingTurn) = !busy && !reviewing && !settling &&
        turns.none { !it.state.value.completed && it.state.value.error != null } &&
        turn in successful && turn !in recalled && turn !in deleted

    /**
     * The opening line comes first, then each completed turn's user and AI lines; only the last 24
     * messages are kept, so the opening plus 12 full turns (25 messages) drops the opening.
     */
    fun history(): List<SpeakMessage> =
        (listOf(SpeakMessage("ai", dialog.opening.en)) + successful.flatMap { turn ->
            listOfNotNull(
                if (turn !in recalled && turn !in deleted) SpeakMessage("user", turn.state.value.user) else null,
                SpeakMessage("ai", turn.state.value.ai),
            )
        }).takeLast(24)

    fun start() { playback.play(dialog.opening.en, dialog.role.voice, 1.0, session, dialog.opening) }

    fun send(wav: ByteArray? = null, text: String? = null) {
        // Nothing is sent after the end, mid-turn, during review, or when the quota percent is
        // zero.
        if (ended || busy || reviewing || model.percent == 0) return
        // An unfinished previous turn is closed and dropped, so it is never counted or replayed.
        turns.lastOrNull()?.takeIf { !it.state.value.completed }?.let { dead ->
            dead.close(); turns.remove(dead)
        }
        val prompt = dialog.id
        // History is taken before the new turn is added, so the request never includes the turn
        // being sent.
        val context = history()
        val request = ReplyRequest("scene", history = context, dialogId = prompt, tasksDone = tasks)
        val turn = SpeakingTurn(model.api, session, scope, assess, onEvent = { incoming ->
            when (incoming) {
                is ReplyEvent.Tasks -> tasks = SceneRules.tasks(tasks, incoming.done)
                is ReplyEvent.Quota -> model.quota(incoming.percent)
                is ReplyEvent.Error -> model.failure(SpeakFailure(incoming.code, incoming.scope))
                // On End, a completed spoken turn adds spoken progress; then the dialogue either
                // finishes or plays the AI reply.
                ReplyEvent.End -> {
                    event("scene_turn", JsonObject(emptyMap()))
                    turns.lastOrNull()?.takeIf { it.state.value.completed }?.let { done ->
                        scope.launch {
                            val state = done.state.value
                            if (!state.typed) model.progress?.spoken(model.today)
                        }
                    }
                    // When the last task completes, the final reply is not played, because finish
                    // stops playback anyway.
                    if (tasks.all { it }) finish()
                    else turns.lastOrNull()?.let {
                        playback.play(it.state.value.ai, dialog.role.voice, 1.0, session, it)
                    }
                }
                else -> {}
            }
        })
        // The day is read before launching, so the score is stored under the day it arrived.
        turn.onScore = { expression, score ->
            val day = model.today
            scope.launch {
                bestEffort { model.progress?.score(day, expression, score, sentenceMode = true, outputPhones = true) }
            }
        }
        turns.add(turn)
        // When no audio is given, text is required and a null throws.
        if (wav != null) turn.sendAudio(wav, request) else turn.sendText(requireNotNull(text), request)
    }

    fun hintOpened() = event("hint_open", JsonObject(emptyMap()))
    /** 结束对话：等待评分、保存星级并加载复盘；已在复盘中则直接返回。 */
    fun finish() {
        if (!ended || reviewing) return
        // Up to the last 8 kept user sentences are copied now, so the review and any retry use the
        // same lines.
        reviewLines = successful.filter { it !in recalled && it !in deleted }.takeLast(8).map { it.state.value.user }
        reviewing = true; settling = true; playback.stop()
        scope.launch {
            // All turns finish scoring in parallel, and the stars are computed only after every
            // one has returned.
            coroutineScope { turns.forEach { launch { it.finishScoring() } } }
            val rating = StarRule.stars(tasks.count { it }, scores.map { it.overall })
            // A failed save sets saveError but still shows the stars, while cancellation is
            // rethrown.
            try { model.record(dialog, session.talkId, tasks.count { it }, rating, scores, successful.size) }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { saveError = true }
            stars = rating; settling = false
            event("scene_done", buildJsonObject { put("stars", rating) })
        }
        // The review loads while the stars are still settling.
        loadReview()
    }
    fun loadReview() {
        scope.launch {
            reviewError = false
            try {
                // With no kept lines, nothing is fetched and review stays null.
                val messages = reviewLines?.takeIf { it.isNotEmpty() } ?: return@launch
                review = model.api.review(dialog.id, messages, session)
            } catch (error: CancellationException) { throw error } catch (error: Exception) { if (error is SpeakFailure) model.failure(error); reviewError = true }
        }
    }
    fun close() { turns.forEach { it.close() }; playback.stop() }

    /**
     * Cap on completed turns that ends the dialogue even when tasks remain open.
     */
    companion object { const val MAX_ROUNDS = 12 }
}
