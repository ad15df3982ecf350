package com.aldavia.designsystem

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/**
 * AldaVia motion language.
 */
object Motion {

  /** Press feedback — 120 ms, `cubic-bezier(.2,0,0,1)`. */
  fun <T> press(): TweenSpec<T> =
    tween(durationMillis = 120, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f))

  /** PIN pop — `spring(response: .35, damping: .55)`. */
  fun <T> pinPop(): SpringSpec<T> =
    swiftSpring(response = 0.35f, dampingRatio = 0.55f)

  /** Pop — `spring(response: .3, damping: .7)`. */
  fun <T> pop(): SpringSpec<T> =
    swiftSpring(response = 0.30f, dampingRatio = 0.70f)

  /**
   * Builds a Compose spring from a `response` and a damping ratio:
   * `stiffness = (2π / response)²`.
   */
  private fun <T> swiftSpring(response: Float, dampingRatio: Float): SpringSpec<T> =
    spring(
      dampingRatio = dampingRatio,
      stiffness = stiffness(response),
    )

  /** Compose stiffness from a `response` — `(2π / response)²`. */
  internal fun stiffness(response: Float): Float {
    // Example: response 0.35 gives w ≈ 17.95 and stiffness ≈ 322; 0.30 gives about 439. A zero
    // response divides to Infinity, so stiffness is infinite.
    val w = 2f * Math.PI.toFloat() / response
    return w * w
  }
}
