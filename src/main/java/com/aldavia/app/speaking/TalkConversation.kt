/*
 * Runs one spoken chat. start loads saved messages and the difficulty level, then replays a local
 * greeting when temporary or asks the AI for an opening turn when nothing is saved. open and send
 * go through begin, which creates a SpeakingTurn; its End event calls complete, which appends the
 * new messages, saves them unless temporary, adjusts difficulty from the last Signal and follows
 * up late scoring. Translate, natural and hint requests run under a replaceable auxiliary job, so
 * interrupt can cancel them without ending the conversation, while close cancels everything.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.aldavia.app.bestEffort
import com.aldavia.domain.DifficultyController
import com.aldavia.domain.DifficultyState
import com.aldavia.domain.SentenceScore
import com.aldavia.network.NaturalResult
import com.aldavia.network.ReplyEvent
import com.aldavia.network.ReplyRequest
import com.aldavia.network.SpeakBoard
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakHint
import com.aldavia.network.SpeakMessage
import com.aldavia.network.SpeakSession
import com.aldavia.network.SpeakingTurn
import com.aldavia.persistence.DifficultyStore
import com.aldavia.persistence.TalkMessage
import com.aldavia.persistence.TalkStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Holds one conversation: its messages, the current speaking turn, playback and saving. */
class TalkConversation(
  val temporary: Boolean,
  private val model: SpeakingModel,
  val store: TalkStore,
  private val difficultyStore: DifficultyStore,
  private val accountScope: CoroutineScope,
  private val assess: suspend (ByteArray, String) -> SentenceScore?,
  val playback: SpeakingPlayback,
  private val event: (String, JsonObject) -> Unit,
) {
  val session = SpeakSession(SpeakBoard.TALK)
  var messages by mutableStateOf<List<TalkMessage>>(emptyList())
    private set
  var current by mutableStateOf<SpeakingTurn?>(null)
    private set
  var opening by mutableStateOf(false)
    private set
  var ready by mutableStateOf(false)
    private set
  var saving by mutableStateOf(false)
    private set
  var naturalDue by mutableStateOf<Set<String>>(emptySet())
    private set
  var error by mutableStateOf<String?>(null)
    private set

  /**
   * A child of the account's Job, so cancelling the account also cancels this conversation, and as
   * a SupervisorJob one failed child does not cancel its siblings.
   */
  private val job = SupervisorJob(accountScope.coroutineContext[Job])
  private val scope = CoroutineScope(accountScope.coroutineContext + job + Dispatchers.Main.immediate)
  /**
   * This is a var because interrupt cancels it and installs a fresh child of job.
   */
  private var auxiliary = SupervisorJob(job)
  private var started = false
  /**
   * Counts completed user turns in this object and is passed to progress; the shown code only ever
   * increments it.
   */
  private var consecutive = 0
  private var difficulty = DifficultyState()
  /**
   * Holds the last ReplyEvent.Signal of the running turn for DifficultyController; begin and retry
   * clear it.
   */
  private var signal: Int? = null
  /**
   * Holds turns that completed but are still scoring, so interrupt can cancel them.
   */
  private val scoringTurns = mutableSetOf<SpeakingTurn>()
  val settings get() = store.state.value.settings

  /**
   * An opening turn's own busy flag is ignored, so a streaming opening does not block send; saving
   * always counts as busy.
   */
  val busy: Boolean get() = current?.state?.value?.let { it.busy && !opening } == true || saving
  /**
   * The `!= false` lets a null current pass. An existing turn must have completed or have no
   * error.
   */
  val canChangeMessages: Boolean get() = ready && !busy &&
    current?.state?.value?.let { it.completed || it.error == null } != false

  suspend fun start() {
    // On a load failure, started is reset below so that start can be called again.
    if (started) return
    started = true
    try {
      val data = store.load()
      difficulty = difficultyStore.load()
      messages = if (temporary) {
        listOf(TalkMessage(role = "ai", text = "Hi! What would you like to talk about today?", timestamp = model.clock.millis()))
      } else {
        data.messages
      }
      ready = true
      when {
        // A temporary chat makes no opening request and only speaks the local greeting.
        temporary -> replay(messages.first().text, messages.first().id)
        messages.isEmpty() -> open()
      }
    } catch (e: CancellationException) {
      throw e
    } catch (_: Exception) {
      error = "聊天记录暂时没读好，请重试"
      started = false
    }
  }

  /** Reloads saved messages; when the saved history was cleared, drops the current turn and opens anew. */
  suspend fun refreshMessages() {
    // Skipped while saving so a reload cannot overwrite messages that are still being appended.
    if (temporary || !ready || saving) return
    val data = store.load()
    // A reset happens only when messages were shown and the store is now empty; an empty-to-empty
    // reload does not reopen.
    val reset = messages.isNotEmpty() && data.messages.isEmpty()
    messages = data.messages
    if (reset) {
      current?.close()
      current = null
      open()
    }
  }

  /**
   * Recalled messages are left out and at most the last 24 are sent as context.
   */
  fun history() = messages.filter { !it.recalled }.takeLast(24).map { SpeakMessage(it.role, it.text) }
  fun replay(text: String, source: Any? = null) = playback.play(text, settings.voice, settings.speed, session, source)
  fun open() {
    // Opening is only for a saved chat that is ready and empty, with no busy turn.
    if (ready && !temporary && messages.isEmpty() && current?.state?.value?.busy != true) {
      when (model.percent) {
        0 -> error = "今天的口语额度用完了，明天 0 点恢复"
        else -> begin(null, null, true)
      }
    }
  }
  fun send(wav: ByteArray? = null, text: String? = null) {
    // An opening turn is not busy, so a send during it replaces that turn: begin closes current.
    if (ready && !busy && model.percent != 0) begin(wav, text, false)
  }

  private fun begin(wav: ByteArray?, text: String?, isOpening: Boolean) {
    // Playback and the previous turn are stopped before the new turn takes over current.
    playback.stop()
    current?.close()
    opening = isOpening
    error = null
    signal = null
    val request = ReplyRequest(if (temporary) "temp" else "talk", difficulty.level, history = history(), opening = isOpening)
    // lateinit lets the onEvent lambda refer to the turn it is passed to.
    lateinit var turn: SpeakingTurn
    turn = SpeakingTurn(model.api, session, scope, assess, onEvent = { event ->
      when (event) {
        is ReplyEvent.Signal -> signal = event.value
        is ReplyEvent.Quota -> model.quota(event.percent)
        is ReplyEvent.Error -> model.failure(SpeakFailure(event.code, event.scope))
        // An End on a turn that has not completed is ignored.
        ReplyEvent.End -> if (turn.state.value.completed) complete(turn, isOpening, signal)
        else -> Unit
      }
    })
    // Scores are recorded on accountScope, so they are not lost when this conversation's job is
    // cancelled.
    turn.onScore = { spoken, score ->
      val today = model.today
      accountScope.launch { bestEffort { model.progress?.score(today!!, spoken, score, true, true) } }
    }
    current = turn
    when {
      isOpening -> turn.open(request)
      wav != null -> turn.sendAudio(wav, request)
      else -> turn.sendText(requireNotNull(text), request)
    }
  }

  private fun complete(turn: SpeakingTurn, isOpening: Boolean, completedSignal: Int?) {
    val value = turn.state.value
    val now = model.clock.millis()
    val today = model.today
    // An opening turn adds only the AI message; a user turn adds the user message, then the AI
    // reply.
    val added = listOfNotNull(
      value.user.takeUnless { isOpening }?.let { text -> TalkMessage(
        role = "user", text = text, timestamp = now, typed = value.typed, score = value.score,
        naturalBad = value.natural?.bad, naturalBetter = value.natural?.better, naturalChecked = value.natural != null,
      ) },
      TalkMessage(role = "ai", text = value.ai, timestamp = now),
    )
    // A user message that has no naturalness check yet is marked as due for one.
    added.firstOrNull { it.role == "user" && !it.naturalChecked }?.let { naturalDue = naturalDue + it.id }
    saving = true
    // The AI reply starts playing at once, before saving finishes.
    replay(added.last().text, added.last().id)
    // Runs on accountScope, so the save still completes if close cancels job.
    accountScope.launch(Dispatchers.Main.immediate) {
      try {
        if (temporary) {
          messages = messages + added
        } else {
          store.append(added, completedTurn = !isOpening, now = now)
          if (!isOpening) {
            // Difficulty moves only after real user turns, using the signal taken when End
            // arrived.
            difficulty = DifficultyController.next(difficulty, completedSignal)
            difficultyStore.save(difficulty)
          }
          messages = store.state.value.messages
        }
        if (!isOpening) {
          consecutive++
          model.progress?.turn(today!!, temporary, !value.typed, consecutive)
          event("talk_turn", buildJsonObject { put("temp", temporary) })
        }
        // If another turn has started meanwhile, current is left alone.
        if (current === turn) {
          current = null
          opening = false
        }
        val user = added.firstOrNull { it.role == "user" }
        // Scoring goes on in a child coroutine; the finally below clears saving without waiting
        // for it.
        if (user != null && value.scoring) {
          scoringTurns += turn
          launch {
            turn.finishScoring()
            scoringTurns -= turn
            val updated = user.copy(score = turn.state.value.score)
            if (temporary) {
              // Recalled messages are skipped so that a late score cannot bring back recalled
              // content.
              messages = messages.map { if (it.id == updated.id && !it.recalled) it.copy(score = updated.score) else it }
            } else {
              store.patch(updated.id) { if (it.recalled) it else it.copy(score = updated.score) }
              messages = store.state.value.messages
            }
          }
        }
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        error = "聊天记录暂时没存好"
      } finally {
        saving = false
      }
    }
  }

  suspend fun translate(message: TalkMessage) {
    // Adding auxiliary replaces the scope's job for this block, so interrupt cancels the request.
    withContext(scope.coroutineContext + auxiliary) {
      val result = model.api.translate(message.text, session).let { message.copy(translation = it) }
      if (temporary) {
        messages = messages.map { if (it.id == message.id) it.copy(translation = result.translation) else it }
      } else {
        store.patch(message.id) { it.copy(translation = result.translation) }
        messages = store.state.value.messages
      }
    }
  }

  suspend fun natural(message: TalkMessage): NaturalResult = withContext(scope.coroutineContext + auxiliary) {
    // Only the last four history entries go along as context.
    val result = model.api.natural(message.text, history().takeLast(4), session)
    if (temporary) {
      messages = messages.map { if (it.id == message.id && !it.recalled) it.copy(naturalBad = result.bad, naturalBetter = result.better, naturalChecked = true) else it }
    } else {
      store.patch(message.id) { if (it.recalled) it else it.copy(naturalBad = result.bad, naturalBetter = result.better, naturalChecked = true) }
      messages = store.state.value.messages
    }
    // Clears the due mark once the result is stored.
    naturalDue = naturalDue - message.id
    result
  }

  suspend fun hint(): SpeakHint = withContext(scope.coroutineContext + auxiliary) {
    model.api.talkHint(if (temporary) "temp" else "talk", history(), session)
  }

  fun recall(id: String) = changeMessage(id, remove = false)
  fun remove(id: String) = changeMessage(id, remove = true)

  private fun changeMessage(id: String, remove: Boolean) {
    if (!canChangeMessages) return
    // Only visible user messages can be changed; AI messages and recalled ones are ignored.
    val target = messages.firstOrNull { it.id == id && it.role == "user" && !it.recalled } ?: return
    // Recall keeps the entry but blanks all content and flags it, so history() drops it.
    val recalled = target.copy(text = "", score = null, naturalBad = null, naturalBetter = null, naturalChecked = false, translation = null, recalled = true)
    saving = true
    accountScope.launch(Dispatchers.Main.immediate) {
      try {
        if (temporary) {
          messages = if (remove) messages.filterNot { it.id == id } else messages.map { if (it.id == id) recalled else it }
        } else {
          if (remove) store.remove(id) else store.patch(id) { recalled }
          messages = store.state.value.messages
        }
      } catch (e: CancellationException) {
        throw e
      } catch (_: Exception) {
        error = "消息操作暂时失败，请重试"
      } finally {
        saving = false
      }
    }
  }

  /** A failed send is resent by the same turn; otherwise the conversation is opened again. */
  fun retry() {
    signal = null
    val turnError = current?.state?.value?.error
    // Only this exact error text resends the same turn; any other state reopens, and open does
    // nothing unless the saved chat is empty.
    if (turnError == "发送失败，点击重试") current?.retry() else open()
  }

  fun interrupt() {
    // The auxiliary job cannot be reused after it is cancelled, so a fresh one takes its place for
    // later requests.
    auxiliary.cancel()
    auxiliary = SupervisorJob(job)
    playback.stop()
    scoringTurns.forEach(SpeakingTurn::cancel)
    // A completed current turn is not cancelled.
    current?.takeIf { !it.state.value.completed }?.cancel()
  }

  fun close() {
    interrupt()
    current?.close()
    // This runs after interrupt, so aux work and scoring are cancelled first; a temporary chat's
    // messages are then discarded.
    job.cancel()
    if (temporary) messages = emptyList()
  }
}
