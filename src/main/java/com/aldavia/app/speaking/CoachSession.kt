/*
 * Runs a speaking-coach round as numbered stages held in Compose state. understand turns a stage-1
 * recording into a transcript and a rephrase result, which leads to meaning options at stage 2 or
 * levelled lines at stage 3. assess then scores a read-aloud line and moves to stage 4. coachTopic
 * picks the starting photo or fixed topic from recent diary entries and stored preferences. Level,
 * accent, topic index, completion and last photo persist through CoachStore, while two session
 * maps remember which sentences were counted and their prior scores.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.DiaryEntry
import com.aldavia.persistence.CoachPreferences
import java.time.Instant
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.aldavia.domain.SentenceScore
import com.aldavia.media.PronunciationAssessor
import com.aldavia.media.Recording
import com.aldavia.network.RephraseLevel
import com.aldavia.network.RephraseOption
import com.aldavia.network.SpeakBoard
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakSession
import com.aldavia.persistence.CoachStore
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

const val COACH_BRITISH_ASSESSMENT_ACCENT = "en"

// 没有可用照片时轮换使用的日常话题。
val coachTopics = listOf(
    "今天午饭吃了什么？", "最近想吐槽什么？", "今天最开心的一件事是什么？",
    "周末想去哪里玩？", "最近在追什么剧？", "今天早上几点起床的？",
    "最想去哪个国家旅行？", "最近买了什么好东西？", "你最喜欢的一道菜是什么？",
    "今天上班或上学路上看到了什么？", "最近有什么烦心事？", "你平时怎么放松？",
    "最近看了什么好电影？", "你的朋友最近怎么样？", "今天的天气怎么样？",
    "你养过宠物吗？", "最近在学什么新东西？", "你喜欢做饭吗？",
    "下个假期有什么计划？", "今天最累的事情是什么？",
    "你最近的一次运动是什么？", "最近听了什么好听的歌？", "你小时候最喜欢玩什么？",
    "你的工作或学习最近忙吗？", "今天吃到什么好吃的了吗？", "你最想买的东西是什么？",
    "最近有什么让你感动的事？", "你是早起的人还是熬夜的人？", "你最喜欢哪个季节？",
    "如果明天放假，你想做什么？"
)

/**
 * Matches English words and keeps internal apostrophes or hyphens, so "don't" and "well-known"
 * each count as one match.
 */
val coachWords = Regex("[A-Za-z]+(?:['’-][A-Za-z]+)*")

// 从近 7 天内带 sticker、且不是上次用过的照片中选最新的一张作为话题。
fun coachTopic(
    entries: List<DiaryEntry>,
    prefs: CoachPreferences,
    now: Instant
): CoachTopic {
    // 604800 seconds is seven days, and entries stamped after now are excluded as well.
    val cutoff = now.minusSeconds(604800L)
    val photo = entries
        .filter {
            it.stickers.isNotEmpty() && it.createdAt >= cutoff && it.createdAt <= now &&
                    it.id.toString() != prefs.lastPhoto
        }
        .maxByOrNull { it.createdAt }
    // The example flag is set only when no photo qualifies and no session has been completed yet.
    return CoachTopic(photo, example = photo == null && !prefs.completed, index = prefs.topic)
}

// 第 2 阶段及以前录音 60 秒，之后 40 秒。
fun coachRecordingSeconds(stage: Int): Int = if (stage <= 2) 60 else 40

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

  /**
   * Maps an English sentence to the today count returned by its first progress check-in in this
   * session.
   */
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
    // After the failure is recorded, a percent of 0 is read as the daily quota being used up.
    error = if (model.percent == 0) "今天的口语额度用完了，明天 0 点恢复" else "发送失败，点击重试"
  }

  suspend fun understand(wav: ByteArray? = null, meaning: String? = null) {
    busy = true
    error = null
    selectedMeaning = meaning
    try {
      if (wav != null) {
        original = ""
        original = model.api.asr(wav, topic.context.orEmpty(), session)
      }
      if (original.isBlank()) {
        stage = 1
        error = "没听清，再说一次？"
        return
      }
      // Counts code points, so a character outside the BMP counts once; more than 400 sends the
      // user back to stage 1.
      if (original.codePointCount(0, original.length) > 400) {
        stage = 1
        error = "这段有点长，说短一点？"
        return
      }
      val result = model.api.rephrase(original, topic.context.orEmpty(), meaning.orEmpty(), session)
      // A clear reading goes to stage 3 with levels; otherwise, non-empty options send the user to
      // stage 2 to pick a meaning.
      if (result.clear) { levels = result.levels; stage = 3 }
      else if (result.options.isNotEmpty()) { options = result.options; stage = 2 }
      else { stage = 1; error = "没听清，再说一次？" }
    } catch (e: CancellationException) {
      // Cancellation is rethrown so that it is not shown as a send failure.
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
      val realScore = try {
        // Scoring is limited to 15 seconds; a timeout or an assessor error yields null, and the
        // take still advances unscored.
        withTimeoutOrNull(15_000) { assessor.sentence(wav, line.en, if (british) "en" else "am") }
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        null
      }
      // Checks for cancellation before the score, progress or stored preferences are written.
      coroutineContext.ensureActive()
      val previous = priorScores[line.en]
      // Example: a previous score of 70 and a new score of 82 give 12; an equal or lower score, or
      // a missing one, gives null.
      improvement = if (realScore != null && previous != null && realScore.overall > previous) realScore.overall - previous else null
      firstCheckIn = false
      // Each sentence counts towards today's progress only once per session.
      val count = completed[line.en]
        ?: model.progress!!.coach(model.today, line.level).also {
          firstCheckIn = it.firstCheckIn
          completed[line.en] = it.todayCount
        }.todayCount
      todayCount = count
      // A failed score drops the stored one, so the next improvement needs two scored takes in a
      // row.
      if (realScore == null) priorScores.remove(line.en)
      else {
        model.progress?.score(model.today, line.en, realScore, sentenceMode = true, outputPhones = true)
        priorScores[line.en] = realScore.overall
      }
      // Storing the photo id makes coachTopic skip this photo next time; fixed topics keep the
      // previous lastPhoto.
      store.update { it.copy(completed = true, lastPhoto = topic.photo?.id?.toString() ?: it.lastPhoto) }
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
    val preferences = store.update { it.copy(topic = (it.topic + 1) % coachTopics.size) }
    topic = CoachTopic(index = preferences.topic)
  }

  fun sayAgain() {
    stage = 1
    error = null
    selectedMeaning = null
  }

  suspend fun next() {
    // Only fixed topics rotate; a photo topic is kept for the next take.
    if (topic.photo == null) changeTopic()
    sayAgain()
    score = null
    original = ""
  }

  /** A take from stage 1 is understood; a take read aloud at stage 3 or 4 is scored. */
  suspend fun submit(stage: Int, take: Recording) {
    // The stage parameter from the caller picks the path, not the property of the same name.
    if (stage <= 2) understand(take.wav) else assess(take.wav)
  }

  fun close() { assessor.release() }

}
