/*
 * Holds the process-wide telemetry, the auth runtime and a single set of per-account services.
 * Activity lifecycle callbacks count started activities to report foreground and background, and
 * they clear cached speech files. `auth` builds or reuses the runtime for one environment.
 * `services` reuses the current services or shuts them down and builds new ones, keyed by
 * "environment:userId" and the flags. `recoverAccountDeletion` finishes a pending deletion and
 * drops the services and auth of the deleted account.
 */
package com.aldavia.app

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.view.Choreographer
import com.aldavia.app.auth.AccountDeletion
import com.aldavia.app.auth.AuthRuntime
import com.aldavia.app.telemetry.TelemetryRuntime
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Owns telemetry, auth and the per-account services for the process. */
class AldaViaApp : Application() {
  val telemetry by lazy { TelemetryRuntime(this) }
  private var flags: AppFlags? = null
  private var services: AppServices? = null
  private var owner: String? = null
  private var auth: AuthRuntime? = null
  private val authMutex = Mutex()
  private var startedActivities = 0
  /**
   * Once set, `telemetryFirstFrame` does nothing, and later activity starts report plain
   * foreground instead.
   */
  private var firstFrame = false

  /**
   * Only the first call reports foreground with the process start time; telemetry then starts on
   * the next frame.
   */
  fun telemetryFirstFrame(processMs: Long) {
    if (!firstFrame) {
      firstFrame = true
      telemetry.foreground(processMs)
      Choreographer.getInstance().postFrameCallback { telemetry.start() }
    }
  }

  override fun onCreate() {
    super.onCreate()
    telemetry
    // This starts telemetry after 5 seconds even if no first frame is ever reported.
    Handler(Looper.getMainLooper()).postDelayed({ telemetry.start() }, 5_000)
    registerActivityLifecycleCallbacks(
      object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

        override fun onActivityStarted(activity: Activity) {
          startedActivities++
          if (firstFrame) telemetry.foreground()
          else if (activity !is MainActivity)
            // When the first started activity is not `MainActivity`, this measures process start
            // to its first frame. For example, a start at 1000 ms uptime and a frame at 1800 ms
            // report 800.
            Choreographer.getInstance().postFrameCallback {
              telemetryFirstFrame(SystemClock.uptimeMillis() - Process.getStartUptimeMillis())
            }
        }

        override fun onActivityResumed(activity: Activity) {
          if (activity !is MainActivity) telemetry.screen("other")
        }

        override fun onActivityPaused(activity: Activity) {
          telemetry.permissionDialogPaused()
        }

        override fun onActivityStopped(activity: Activity) {
          // Background is reported only when the last started activity stops and it is not being
          // recreated for a configuration change.
          startedActivities--
          if (startedActivities == 0 && !activity.isChangingConfigurations) telemetry.background()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityDestroyed(activity: Activity) {
          // The speech cache is removed only when a finishing activity is destroyed while no
          // activity is started.
          if (activity.isFinishing && startedActivities == 0)
            File(cacheDir, "speaking-tts").deleteRecursively()
        }
      }
    )

    // Leftovers from earlier runs are cleared at startup: the speech cache and top-level
    // "rec-*.wav" files. `listFiles` can return null, hence `?.`.
    File(cacheDir, "speaking-tts").deleteRecursively()
    cacheDir.listFiles { file -> file.isFile && file.name.startsWith("rec-") && file.name.endsWith(".wav") }?.forEach { it.delete() }
  }

  suspend fun auth(mode: String): AuthRuntime {
    // Runs on IO; the mutex keeps concurrent callers from creating two runtimes.
    return withContext(Dispatchers.IO) {
      authMutex.withLock {
        val ready = auth
        // The runtime is reused only for the same environment; any other mode replaces the stored
        // runtime.
        if (ready != null && ready.environment == mode) ready
        else AuthRuntime.create(this@AldaViaApp, mode).also { auth = it }
      }
    }
  }

  val accountDeletion by lazy { AccountDeletion(this) }

  suspend fun recoverAccountDeletion() =
    accountDeletion.finish { intent ->
      telemetry.deleted()
      withContext(Dispatchers.Main.immediate) {
        // This uses the same key format as `services`, so only services of the deleted account are
        // joined and dropped, on the main thread.
        if (owner == "${intent.environment}:${intent.userId}") {
          services?.shutdownAndJoin()
          services = null
          owner = null
        }
      }
      if (auth?.environment == intent.environment) auth = null
    }

  fun clearServices() {
    services?.shutdown()
    services = null
    owner = null
  }

  fun resetAuth() {
    clearServices()
    auth = null
    telemetry.bind(null)
  }

  internal val current: AppServices?
    get() = services

  fun services(
    flags: AppFlags,
    fresh: Boolean,
    userId: Long? = null,
    environment: String = "mock",
    auth: AuthRuntime? = this.auth,
  ): AppServices {
    // Building services is refused while a deletion for this user is pending in this environment.
    // A null userId skips the check.
    check(userId == null || accountDeletion.intent(environment)?.userId != userId) {
      "Account deletion unresolved"
    }
    val key = "$environment:$userId"
    // The services are reused only when not fresh and the flags and key both match. For example,
    // anonymous mock use matches "mock:null".
    services?.takeIf { !fresh && flags == this.flags && key == owner }?.let {
      return it
    }
    clearServices()

    // A null user gets no session. A signed-in user needs an auth runtime for the same environment
    // whose session holds that user. Otherwise this throws, after the old services are already
    // cleared.
    val session =
      if (userId == null) null
      else auth?.takeIf {
        it.environment == environment && it.session.state.value.userId == userId
      }?.ai
        ?: throw IllegalArgumentException("Authenticated API required")
    // The given runtime is adopted only when none is stored.
    if (session != null && this.auth == null) this.auth = auth
    // The flags and owner are recorded only after `make` returns.
    return AppServices.make(this, flags, userId, environment, session).also {
      it.telemetry = telemetry
      services = it
      this.flags = flags
      owner = key
    }
  }
}
