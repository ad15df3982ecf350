/*
 * Tracks one outstanding wait at a time. Calling posted arms it, and shouldSample then gives true
 * once past the threshold. Calling recovered or reset clears both fields, so the next posted call
 * starts timing afresh.
 */
package com.aldavia.network.telemetry

/**
 * 在途停顿度量：[posted] 开始计时；[shouldSample] 在 ≥2s 仍未恢复（且未挂调试器）时返回一次 true；
 * [recovered] 仅在已采样时给出总时长（封顶 10min），调用即复位。纯逻辑，可单测。
 */
class StallDetector {
  var pendingAt: Long? = null
    private set

  private var sampled: Boolean = false

  fun posted(now: Long) {
    pendingAt = now
    sampled = false
  }

  /** 每次在途至多返回一次 true。 */
  fun shouldSample(now: Long, debugger: Boolean): Boolean {
    val at = pendingAt ?: return false
    if (sampled || debugger) return false
    if (now - at < SampleAfterMs) return false
    sampled = true
    return true
  }

  /** 已停顿且已采样 → 返回总时长（≤10min 封顶）；未采样/未停顿 → null。调用即复位。 */
  fun recovered(now: Long): Long? {
    val at = pendingAt
    // Example: posted at 1000, sampled at 3500, recovered at 8000 gives 7000. If no earlier call
    // returned true, the result is null.
    val total = if (at != null && sampled) now - at else null
    reset()
    return total?.coerceAtMost(10 * 60_000L)
  }

  fun reset() {
    pendingAt = null
    sampled = false
  }

  companion object {
    /** 判定为停顿的阈值。 */
    private const val SampleAfterMs = 2_000L
  }
}
