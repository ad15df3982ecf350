package com.aldavia.app.speaking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.aldavia.domain.SentenceScore
import com.aldavia.media.PronunciationAssessor
import com.aldavia.network.RephraseLevel
import com.aldavia.network.RephraseOption
import com.aldavia.network.SpeakBoard
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakSession
import com.aldavia.persistence.CoachPreferences
import com.aldavia.persistence.CoachStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

class CoachSession(
  val model: SpeakingModel,
  private val store: CoachStore,
  preferences: CoachPreferences,
  initialTopic: CoachTopic,
  private val assessor: PronunciationAssessor,
) {
  val session = SpeakSession(SpeakBoard.COACH)
  var topic by mutableStateOf(initialTopic)
    private set
  var stage by mutableIntStateOf(1)
    private set
  var busy by mutableStateOf(false)
    private set
  var error by mutableStateOf<String?>(null)
    private set
  var original by mutableStateOf("")
    private set
  var options by mutableStateOf<List<RephraseOption>>(emptyList())
    private set
  var levels by mutableStateOf<List<RephraseLevel>>(emptyList())
    private set
  var level by mutableStateOf(preferences.level)
    private set
  var british by mutableStateOf(preferences.british)
    private set
  var selectedMeaning by mutableStateOf<String?>(null)
    private set
  var score by mutableStateOf<SentenceScore?>(null)
    private set
  var improvement by mutableStateOf<Int?>(null)
    private set
  var todayCount by mutableIntStateOf(0)
    private set
  var firstCheckIn by mutableStateOf(false)
    private set

  private val completed = mutableMapOf<String, Int>()
  private val priorScores = mutableMapOf<String, Int>()

  val phrase: RephraseLevel?
    get() = levels.firstOrNull { it.level == level }

  val voice: String
    get() = if (british) "emily" else "cherry"

  val wordVoice: String
    get() = if (british) "emily" else "david"

  fun failure(e: Exception) {
    if (e is SpeakFailure) model.failure(e)
    error = if (model.percent == 0) "今天的口语额度用完了，明天 0 点恢复" else "发送失败，点击重试"
  }

  suspend fun understand(wav: ByteArray? = null, meaning: String? = null) {
    busy = true
    error = null
    selectedMeaning = meaning
    try {
      if (wav != null) {
        // Cleared first so a failed recognition leaves no stale text for the blank check or a
        // retry.
        original = ""
        original = model.api.asr(wav, topic.context, session)
      }
      if (original.isBlank()) {
        stage = 1
        error = "没听清，再说一次？"
        return
      }
      // Counts code points, so a surrogate pair counts once towards the 400 limit.
      if (original.codePointCount(0, original.length) > 400) {
        stage = 1
        error = "这段有点长，说短一点？"
        return
      }
      val result = model.api.rephrase(original, topic.context, meaning, session)
      if (result.clear) { levels = result.levels; stage = 3 }
      else if (result.options.isNotEmpty()) { options = result.options; stage = 2 }
      else { stage = 1; error = "没听清，再说一次？" }
    } catch (e: CancellationException) {
      // Rethrown so that cancellation is not shown as a send failure.
      throw e
    } catch (e: Exception) {
      failure(e)
    } finally {
      busy = false
    }
  }

  suspend fun assess(wav: ByteArray) {
    val line = phrase ?: return
    busy = true
    error = null
    try {
      // A scoring failure or a 15-second timeout yields null, but the sentence still counts
      // towards today's progress.
      val realScore = try {
        withTimeoutOrNull(15_000) { assessor.sentence(wav, line.en, if (british) "en" else "am") }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
      // Stops a cancelled call here, before progress, scores or the store are written, since the
      // assessor result may be a swallowed failure.
      coroutineContext.ensureActive()
      val previous = priorScores[line.en]
      // Set only when the score rises within this session; previous 70 and now 78 gives 8, while a
      // drop or a first attempt gives null.
      improvement = if (realScore != null && previous != null && realScore.overall > previous) realScore.overall - previous else null
      firstCheckIn = false
      // Each sentence counts towards today's progress only once per session.
      val count = completed[line.en]
        ?: model.progress!!.coach(model.today, line.level).also {
          // Only the first attempt at a sentence can report a first check-in; repeats reuse the
          // cached count.
          firstCheckIn = it.firstCheckIn
          completed[line.en] = it.todayCount
        }.todayCount
      todayCount = count
      // A missing score clears the old one, so the next gain is not measured against it.
      if (realScore == null) priorScores.remove(line.en)
      else {
        model.progress?.score(model.today, line.en, realScore, overwrite = true, countMastery = true)
        priorScores[line.en] = realScore.overall
      }
      // Keeps the stored photo when this topic has none.
      store.update { it.copy(exampleDone = true, lastPhoto = topic.photo?.id?.toString() ?: it.lastPhoto) }
      score = realScore
      stage = 4
    } finally {
      busy = false
    }
  }

  suspend fun selectLevel(value: String) {
    level = value
    score = null
    stage = 3
    error = null
    store.update { it.copy(level = value) }
  }

  suspend fun selectAccent(value: Boolean) {
    british = value
    store.update { it.copy(british = value) }
  }

  suspend fun changeTopic() {
    // Wraps to the first topic after the last one.
    val preferences = store.update { it.copy(topic = (it.topic + 1) % coachTopics.size) }
    topic = CoachTopic(topicIndex = preferences.topic)
  }

  fun sayAgain() {
    stage = 1
    error = null
    selectedMeaning = null
  }

  suspend fun next() {
    if (topic.photo == null) changeTopic()
    sayAgain()
    score = null
    original = ""
  }

  fun close() { assessor.release() }

}
