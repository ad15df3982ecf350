/*
 * Holds one photo's poster generation state for Compose. generate spends one per-photo attempt,
 * streams blocks from the API into poster, and then sets phase to Done or Failed. retry resets to
 * a blank poster and Generating so that a later generate call can run again. Calls while running
 * is set, or while phase is not Generating, return at once.
 */
package com.aldavia.app.poster

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.Poster
import com.aldavia.network.ApiError
import com.aldavia.network.PosterRequest
import com.aldavia.network.AldaViaApi
import com.aldavia.network.userMessage
import com.aldavia.persistence.PhotoAttempts
import java.util.concurrent.CancellationException

/**
 * 一张照片的海报：从 SSE 逐块拼出 [poster]，并记录生成到了哪一步。
 * 已生成完整的海报直接进入 [Phase.Done]，否则从空白海报开始。
 */
class PosterModel(
  existing: Poster? = null,
  private val attempts: PhotoAttempts = PhotoAttempts(),
) {

  /** 最近一次失败的接口错误 */
  var lastError: ApiError? = null
    private set

  /** 防止同一时刻重复生成 */
  private var running: Boolean = false

  /** 手里那张海报，每到一块就更新一次 */
  var poster: Poster by mutableStateOf(
    existing?.takeIf { it.isComplete } ?: Poster(),
  )
    private set

  /**
   * Starts as Done only when a complete existing poster was kept. Otherwise it starts as
   * Generating, so the first generate call runs.
   */
  var phase: Phase by mutableStateOf(
    if (poster.isComplete) Phase.Done else Phase.Generating,
  )
    private set

  /** 标题到了就算揭晓 */
  val revealed: Boolean get() = poster.title != null

  /** 这张照片的海报次数已用完 */
  private var exhausted: Boolean by mutableStateOf(false)

  val canRetry: Boolean get() = phase is Phase.Failed && !exhausted

  suspend fun generate(entry: DiaryEntry, api: AldaViaApi) {
    if (phase != Phase.Generating || running) return
    if (!entry.stage.allowsGeneration) {
      phase = Phase.Failed("这张照片还不能生成海报")
      return
    }
    lastError = null
    running = true
    try {
      // 先扣一次次数；拿不到说明已到上限
      val count = attempts.take(entry.id, PhotoAttempts.Kind.POSTER)
      // exhausted is true when take returns null, or when the returned count has reached the
      // limit. In that second case this is the last allowed attempt, so a failure here leaves
      // canRetry false.
      exhausted = count == null || count >= PhotoAttempts.Kind.POSTER.limit
      if (count == null) {
        phase = Phase.Failed(LIMIT_MESSAGE)
        return
      }
      api.poster(entry.id, PosterRequest(entry.stickers.map { it.en }, null))
        .collect { block ->
          poster = poster.apply(block)
        }
      phase = if (poster.isComplete) Phase.Done else Phase.Failed("海报没生成完整，再试一次")
    } catch (e: CancellationException) {
      // Cancellation is rethrown so the coroutine stops. The finally block still clears running.
      throw e
    } catch (e: ApiError) {
      lastError = e
      phase = Phase.Failed(e.userMessage())
    } catch (e: Exception) {
      phase = Phase.Failed("网络不太好，海报没生成出来")
    } finally {
      running = false
      // 次数用完后，任何失败都显示上限提示
      if (exhausted && phase is Phase.Failed) {
        phase = Phase.Failed(LIMIT_MESSAGE)
      }
    }
  }

  fun retry() {
    if (!canRetry) return
    // Resets phase and the partial poster. A new attempt starts when generate is called again,
    // because generate returns early unless phase is Generating.
    poster = Poster()
    phase = Phase.Generating
  }

  interface Phase {
    data object Generating : Phase
    data object Done : Phase
    data class Failed(val message: String) : Phase
  }

  companion object {
    const val LIMIT_MESSAGE = "这张照片的海报试了好几次，换张照片再试吧"
  }
}
