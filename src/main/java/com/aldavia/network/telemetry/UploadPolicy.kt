/*
 * Gates uploads: callers check canSend, then pass each response to result, which resets backoff on
 * 204 or 400, pauses on 403 until resumeConsent, stops for good on 426, and otherwise schedules
 * retryAt.
 */
package com.aldavia.network.telemetry

class UploadPolicy {
  var consentPaused = false
    private set
  var upgradeStopped = false
    private set
  var retryAt = 0L
    private set
  private var delay = 30_000L

  fun canSend(now: Long) = !consentPaused && !upgradeStopped && now >= retryAt

  fun resumeConsent() {
    consentPaused = false
    retryAt = 0L
    delay = 30_000L
  }

  fun result(status: Int, now: Long, retrySeconds: Int? = null): Boolean {
    when (status) {
      204, 400 -> {
        retryAt = 0L
        delay = 30_000L
        return true
      }
      401 -> return false
      403 -> {
        consentPaused = true
        return false
      }
      426 -> {
        upgradeStopped = true
        return false
      }
      else -> {
        // Server-given retry time wins; otherwise back off exponentially up to 10 minutes.
        retryAt = now + (retrySeconds?.times(1_000L) ?: delay)
        // Without retrySeconds, retries wait 30 s, 60 s, 120 s and so on, capped at 10 minutes;
        // 401 changes nothing.
        delay = (delay * 2).coerceAtMost(600_000L)
        return false
      }
    }
  }
}
