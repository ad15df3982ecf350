/*
 * Collects usage events, crash reports and ANR reports, and uploads them when consent and a
 * signed-in session allow it. Calls from any thread go through post() onto one background thread,
 * and are buffered until start() runs, so most mutable state is touched only from that thread;
 * accepted and collectionStopped are volatile because the consent thread and the crash handler
 * also use them. start() launches the persist loop, the periodic upload loop, the ANR scan and a
 * first upload. uploadNow() drains event batches and then stored reports, and it abandons the work
 * when the generation counter changes.
 */
package com.aldavia.app.telemetry

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.content.ContextWrapper
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.os.SystemClock
import androidx.core.app.ActivityCompat
import com.aldavia.app.AppBackend
import com.aldavia.app.auth.AuthRuntime
import com.aldavia.network.ApiError
import com.aldavia.network.telemetry.CrashFrames
import com.aldavia.network.telemetry.CrashReport
import com.aldavia.network.telemetry.EventQueue
import com.aldavia.network.telemetry.PageSession
import com.aldavia.network.telemetry.QueueSnapshot
import com.aldavia.network.telemetry.TelemetryData
import com.aldavia.network.telemetry.TelemetryStore
import com.aldavia.network.telemetry.UploadPolicy
import com.aldavia.network.telemetry.errorCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.time.Instant
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlin.system.exitProcess

class TelemetryRuntime(private val app: Application) {
  /**
   * Captures, at request time, whether the last result for this permission was a denial and
   * whether a rationale would have been shown; paused is set if the dialog is interrupted. All
   * three feed shouldReportPermission when the result arrives.
   */
  private data class PermissionRequest(
    val deniedBefore: Boolean,
    val rationaleBefore: Boolean,
    var paused: Boolean = false,
  )

  /**
   * Single background-priority thread, so posted blocks run one at a time. It is lazy, and close()
   * only closes it after start(), so a runtime closed before starting never creates the thread.
   */
  private val dispatcher: ExecutorCoroutineDispatcher by lazy {
    Executors.newSingleThreadExecutor { runnable ->
      Thread({
        android.os.Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        runnable.run()
      }, "TelemetryIO")
    }.asCoroutineDispatcher()
  }
  /**
   * Non-null until start() drains it; post() and close() test it for null to tell whether the
   * scope is running yet.
   */
  private var waiting: MutableList<suspend CoroutineScope.() -> Unit>? = mutableListOf()
  private val scope by lazy { CoroutineScope(SupervisorJob() + dispatcher) }
  private val store by lazy { TelemetryStore(File(app.filesDir, "telemetry"), TelemetryWriter(AppBackend)) }
  /**
   * The saved queue is loaded only if consent is already known on first access; otherwise it
   * starts empty.
   */
  private val queue by lazy { EventQueue(if (accepted) store.readQueue() else QueueSnapshot()) }
  private lateinit var eventsPolicy: UploadPolicy
  private lateinit var reportsPolicy: UploadPolicy
  private lateinit var page: PageSession
  private lateinit var watchdog: MainThreadWatchdog
  private var dirty = false
  internal var sending: Job? = null
  /**
   * Bumped by bind, logout and deleted; uploadNow copies it and stops as soon as it differs.
   */
  private var generation = 0L
  private var auth: AuthRuntime? = null
  private var signedOut = false
  /**
   * The start value makes the first report's wait 6_000 - (now + 6_000) = -now, clamped to 0,
   * because elapsedRealtime is never negative.
   */
  private var lastReport = -6_000L
  private var foreground = false
  private var coldLaunch: Long? = null
  private var closed = false
  @Volatile private var accepted = false
  @Volatile private var collectionStopped = false
  private var originalHandler: Thread.UncaughtExceptionHandler? = null
  private var handlerInstalled = false
  private val notices = mutableSetOf<Int>()
  /**
   * Computed once at construction: true only if the process was foreground then, and coldLaunch is
   * kept only in that case.
   */
  private val normalLaunch: Boolean = run {
    val info = ActivityManager.RunningAppProcessInfo()
    ActivityManager.getMyMemoryState(info)
    info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
  }
  /**
   * Read once; later consent changes arrive only through accept().
   */
  private val initialConsent by lazy {
    !app.getSharedPreferences("privacy", Context.MODE_PRIVATE).getString("acceptedVersion", null).isNullOrBlank()
  }

  init {
    // Reads the stored consent off the calling thread and installs the crash handler early.
    Thread({
      if (consented()) {
        accepted = true
        installCrashHandler()
      }
    }, "TelemetryConsent").start()
  }

  private val permissions = mutableMapOf<String, PermissionRequest>()
  private val permissionState by lazy { app.getSharedPreferences("permission_state", Context.MODE_PRIVATE) }

  /**
   * A second call finds waiting null and returns, and a closed runtime never starts. Coroutines on
   * the single thread run in launch order, so the first one sets up the policies, page and
   * watchdog before its first delay and before any deferred block that uses them.
   */
  fun start() {
    synchronized(this) {
      val deferred = waiting ?: return
      if (closed) return
      waiting = null
      val launchScope = scope
      launchScope.launch {
        eventsPolicy = UploadPolicy()
        reportsPolicy = UploadPolicy()
        page = PageSession { name, screen, properties -> enqueue(name, screen, properties) }
        watchdog = MainThreadWatchdog { frames, duration -> scope.launch { recordJank(frames, duration) } }
        if (consented()) accepted = true
        if (accepted) installCrashHandler()
        // Writes the queue every 5 seconds, and only when something changed; write errors are
        // ignored and retried on the next tick.
        while (isActive) {
          delay(5_000)
          safe { if (dirty) persist() }
        }
      }
      launchScope.launch {
        while (isActive) {
          delay(60_000)
          if (foreground) upload()
        }
      }
      launchScope.launch {
        delay(1_000)
        if (accepted) readAnr()
      }
      launchScope.launch {
        delay(10_000)
        upload()
      }
      deferred.forEach { launchScope.launch(block = it) }
    }
  }

  private fun post(block: suspend CoroutineScope.() -> Unit) {
    synchronized(this) {
      if (closed) return
      // Before start() the block is buffered and the call returns here; after start() it is
      // launched directly.
      waiting?.add(block)?.also { return }
      scope.launch(block = block)
    }
  }

  private suspend fun <T> io(block: suspend CoroutineScope.() -> T): T {
    start()
    // Runs on the telemetry thread but keeps the caller's Job, so cancelling the caller cancels
    // the block, while the runtime's SupervisorJob does not own it.
    return withContext(scope.coroutineContext.minusKey(Job), block)
  }

  private fun consented(): Boolean = initialConsent

  fun permissionRequest(context: Context, permission: String) {
    var current = context
    // Unwraps ContextWrapper layers until an Activity is found, stopping if a wrapper returns
    // itself as its base. With no Activity, the rationale flag defaults to true.
    while (current is ContextWrapper && current !is Activity) {
      val base = current.baseContext
      if (base === current) break
      current = base
    }
    val activity = current as? Activity
    val before = activity?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, permission) }
      ?: true
    post {
      permissions[permission] = PermissionRequest(
        deniedBefore = permissionState.getBoolean(permission, false),
        rationaleBefore = before,
      )
    }
  }

  fun permissionDialogPaused() = post { permissions.values.forEach { it.paused = true } }

  fun permissionResult(context: Context, permission: String, kind: String, granted: Boolean) = post {
    val attempt = permissions.remove(permission)
    // The stored flag is the denial state for the next request's deniedBefore. A result with no
    // matching permissionRequest is recorded here but never reported.
    permissionState.edit().putBoolean(permission, !granted).apply()
    if (attempt == null || !shouldReportPermission(attempt.paused, attempt.deniedBefore, attempt.rationaleBefore)) return@post
    enqueue("permission_result", page.screen, buildJsonObject {
      put("kind", kind)
      put("granted", granted)
    })
  }

  fun permissionGranted(permission: String) = post { permissionState.edit().putBoolean(permission, false).apply() }

  suspend fun snapshot(): QueueSnapshot = io { queue.snapshot() }
  suspend fun flush() = io { if (accepted) persist() }
  fun accept() = post {
    accepted = true
    collectionStopped = false
    installCrashHandler()
    readAnr()
    if (foreground) {
      page.foreground(now())
      watchdog.start()
    }
  }

  /**
   * Binding the same runtime does nothing. A new one invalidates the running upload and waits
   * until it has finished cancelling, so two accounts never upload at once.
   */
  fun bind(runtime: AuthRuntime?) = post {
    if (auth === runtime) return@post
    auth = runtime
    generation += 1
    val job = sending
    sending = null
    job?.cancelAndJoin()
  }

  /**
   * Clears both stop flags and both policies' consent pause, then tries an upload straight away.
   */
  fun resumeAfterConsentOrLogin() = post {
    collectionStopped = false
    signedOut = false
    eventsPolicy.resumeConsent()
    reportsPolicy.resumeConsent()
    upload()
  }

  fun foreground(launchMs: Long? = null) = post {
    if (foreground) return@post
    foreground = true
    // A launch time is kept only for a foreground-started process and only within 0..60 seconds;
    // for example, 72_000 becomes null.
    coldLaunch = launchMs?.takeIf { normalLaunch && it in 0..60_000L }
    if (accepted && !collectionStopped) {
      page.foreground(now(), coldLaunch)
      watchdog.start()
    }
  }

  fun background() = post {
    if (!foreground) return@post
    foreground = false
    watchdog.stop()
    if (accepted && !collectionStopped) {
      page.background(now())
      safe { persist() }
      upload()
    }
  }

  fun screen(name: String) = post { if (accepted && !collectionStopped) page.page(name, now()) }
  fun event(
    name: String,
    props: JsonObject = buildJsonObject {},
    screen: String? = null,
  ) = post { enqueue(name, screen ?: page.screen, props) }
  fun notice(text: String) = post {
    if (accepted && notices.add(text.hashCode())) enqueue("notice_shown", page.screen, buildJsonObject {})
  }

  /**
   * Events are dropped silently without consent, while collection is stopped, or if building the
   * event throws.
   */
  private fun enqueue(name: String, screen: String, props: JsonObject) {
    if (!accepted || collectionStopped) return
    val event = runCatching { TelemetryData.event(name, screen, page.id, props) }.getOrNull() ?: return
    queue.add(event)
    dirty = true
    // Twenty queued events trigger an early upload; upload() does nothing if one is already
    // running.
    if (queue.size >= 20) upload()
  }

  fun error(error: ApiError? = null) {
    val raw = if (error is ApiError.Stream) error.failure else error
    // A Stream error is judged by its inner failure. A network error counts as offline when there
    // is no active network or it lacks internet capability; if the check itself throws, it counts
    // as online. With no error, the code is "local_error".
    val offline = raw is ApiError.Network && runCatching {
      val cm = app.getSystemService(ConnectivityManager::class.java)
      val caps = cm!!.getNetworkCapabilities(cm.activeNetwork)
      caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)
    event(
      "error_shown",
      buildJsonObject { put("code", raw?.let { errorCode(it, offline) } ?: "local_error") },
    )
  }

  suspend fun logout() = io {
    // Set first so no new events are queued while the final upload runs.
    collectionStopped = true
    try {
      // The final upload gets up to 3 seconds. Cancellation still propagates, but any other
      // failure is ignored so the local clearing below still happens.
      withTimeoutOrNull(3_000) { logoutUpload() }
    } catch (cause: CancellationException) {
      throw cause
    } catch (_: Exception) {
    }
    sending?.cancelAndJoin()
    sending = null
    generation += 1
    signedOut = true
    queue.clear()
    // If the stored queue can't be deleted, the now-empty snapshot is written over it instead.
    if (!safe(store::clearQueue)) safe { store.writeQueue(queue.snapshot()) }
    dirty = false
    // signedOut stays true, so uploadNow does nothing until resumeAfterConsentOrLogin.
    collectionStopped = false
  }

  /**
   * Like logout but with no final upload; it also deletes stored crash and ANR reports, and it
   * restarts the watchdog afterwards if the app is still in the foreground with consent.
   */
  suspend fun deleted() = io {
    collectionStopped = true
    watchdog.stop()
    generation += 1
    sending?.cancelAndJoin()
    sending = null
    signedOut = true
    queue.clear()
    store.clearQueue()
    dirty = false
    store.clearReports()
    collectionStopped = false
    if (accepted && foreground) watchdog.start()
  }

  fun close() {
    synchronized(this) {
      closed = true
      // Scope and dispatcher exist only after start(). The watchdog and crash handler are undone
      // outside the lock.
      if (waiting == null) {
        scope.cancel()
        dispatcher.close()
      }
    }
    if (::watchdog.isInitialized) watchdog.stop()
    if (handlerInstalled) Thread.setDefaultUncaughtExceptionHandler(originalHandler)
  }

  /**
   * At most one upload job is active; later calls while it runs are ignored.
   */
  fun upload() = post {
    if (!collectionStopped && sending?.isActive != true) {
      sending = scope.launch { uploadNow() }
    }
  }

  /**
   * Needs a bound auth runtime, no sign-out, consent, and a session with a user id.
   */
  internal suspend fun uploadNow() {
    val runtime = auth ?: return
    if (signedOut || !accepted || !runtime.session.state.value.hasSession ||
      runtime.session.state.value.userId == null
    ) return
    val token = generation

    if (eventsPolicy.canSend(now())) while (runtime.session.state.value.hasSession && token == generation) {
      val batch = queue.next() ?: break
      // A batch is sent only after the queue is saved; if saving fails the event loop stops
      // without sending.
      if (!safe { persist() }) break
      val ok = attempt(eventsPolicy) { sendBatch(runtime, batch) }
      // If the account binding changed during the send, the batch is neither acknowledged nor are
      // reports sent.
      if (token != generation) return
      if (!ok) break
      queue.acknowledge(batch.batch_id)
      safe { persist() }
    }

    if (!reportsPolicy.canSend(now()) || !runtime.session.state.value.hasSession) return
    for (report in store.reports()) {
      if (token != generation) return
      // Reports are spaced at least 6 seconds apart; in the background they are only sent without waiting.
      val wait = (6_000L - (now() - lastReport)).coerceAtLeast(0L)
      if (!foreground && wait > 0) return
      if (wait > 0) delay(wait)
      if (!runtime.session.state.value.hasSession) return
      lastReport = now()
      val ok = attempt(reportsPolicy) { sendReport(runtime, report) }
      if (token != generation) return
      if (!ok) return
      store.delete(report.report_id)
    }
  }

  /**
   * Returns the policy's verdict. Success is reported as status 204, server codes are mapped to
   * HTTP-like statuses, and other failures are reported as 0.
   */
  private suspend fun attempt(policy: UploadPolicy, send: suspend () -> Unit): Boolean {
    return try {
      send()
      policy.result(204, now())
    } catch (cause: CancellationException) {
      throw cause
    } catch (error: ApiError) {
      val status = when (error) {
        is ApiError.Server -> when (error.code) {
          ApiError.Code.BAD_REQUEST -> 400
          ApiError.Code.UNAUTHORIZED, ApiError.Code.ACCOUNT_DISABLED -> 401
          ApiError.Code.CONSENT_REQUIRED -> 403
          ApiError.Code.RATE_LIMITED -> 429
          ApiError.Code.UPGRADE_REQUIRED -> 426
          else -> 500
        }
        is ApiError.Unexpected -> error.httpStatus ?: 0
        else -> 0
      }
      // Consent-required and upgrade-required responses are applied to both policies, so events
      // and reports stop together.
      if (status == 403 || status == 426) {
        eventsPolicy.result(status, now())
        reportsPolicy.result(status, now())
      }
      val retryAfter = (error as? ApiError.Server)?.retryAfter ?: (error as? ApiError.Unexpected)?.retryAfter
      policy.result(status, now(), retryAfter)
    } catch (_: Exception) {
      policy.result(0, now())
    }
  }

  private fun persist() {
    store.writeQueue(queue.snapshot())
    dirty = false
  }

  /**
   * Returns false instead of throwing on any Exception, so callers can branch on success.
   */
  private fun safe(block: () -> Unit): Boolean = try {
    block()
    true
  } catch (_: Exception) {
    false
  }

  private fun now(): Long = SystemClock.elapsedRealtime()

  /**
   * The OS version is kept only if it has one to three dot-separated numbers of up to three digits
   * each, such as "14" or "13.0.1"; "14 beta" becomes null. Smallest width of 600dp or more counts
   * as tablet, and the duration is clamped to 0..600_000 ms.
   */
  private fun report(
    kind: String,
    frames: List<String>,
    exception: String? = null,
    duration: Long? = null,
    at: Instant = Instant.now(),
  ) = CrashReport(
    kind = kind,
    occurred_at = at.toString(),
    app_version = "0.3.0",
    build = "12",
    os_version = Build.VERSION.RELEASE!!.takeIf { it.matches(Regex("^[0-9]{1,3}(\\.[0-9]{1,3}){0,2}$")) },
    device_class = if (app.resources.configuration.smallestScreenWidthDp >= 600) "tablet" else "phone",
    exception_type = exception,
    duration_ms = duration?.coerceIn(0L, 600_000L),
    frames = frames,
  )

  /**
   * Nothing is saved without consent, while collection is stopped, or without frames, and store
   * errors are swallowed.
   */
  internal fun save(kind: String, frames: List<String>?, exception: String? = null, duration: Long? = null, at: Instant = Instant.now()) {
    if (accepted && !collectionStopped && frames != null) safe { store.save(report(kind, frames, exception, duration, at)) }
  }

  /**
   * Synchronized because both the consent thread and the telemetry thread call it; the flag makes
   * repeated calls do nothing.
   */
  @Synchronized private fun installCrashHandler() {
    if (handlerInstalled) return
    originalHandler = Thread.getDefaultUncaughtExceptionHandler()
    // Saves the crash on the crashing thread, ignoring any failure, then hands off to the previous
    // handler; with none, it kills the process and exits with code 10.
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
      runCatching { save("crash", CrashFrames.throwable(error), error.javaClass.name) }
      val handler = originalHandler
      if (handler != null) {
        handler.uncaughtException(thread, error)
      } else {
        Process.killProcess(Process.myPid())
        exitProcess(10)
      }
    }
    handlerInstalled = true
  }

  /**
   * Needs API 30 for exit reasons and reads the 10 newest records. For example, with cursor 1_000
   * and ANRs at 900, 1_500 and 2_000, it saves 1_500 and 2_000 in that order and moves the cursor
   * to 2_000.
   */
  private fun readAnr() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
    safe {
      val preferences = app.getSharedPreferences("telemetry", Context.MODE_PRIVATE)
      val activity = app.getSystemService(ActivityManager::class.java)
      val infos = activity!!.getHistoricalProcessExitReasons(app.packageName, 0, 10)
      val newest = infos.maxOfOrNull { it.timestamp } ?: 0L
      // The first run only records a cursor, so older ANRs are never reported.
      if (preferences.contains("anr_cursor")) {
        val after = preferences.getLong("anr_cursor", 0L)
        infos.filter { it.reason == ApplicationExitInfo.REASON_ANR && it.timestamp > after }
          .sortedBy { it.timestamp }
          .forEach { info ->
            info.traceInputStream?.bufferedReader()?.use { reader ->
              save(
                "anr",
                CrashFrames.anr(reader.lineSequence()),
                at = Instant.ofEpochMilli(info.timestamp),
              )
            }
          }
      }
      // The cursor never moves backwards. A failed commit throws inside safe, so readAnr simply
      // returns, and the same ANRs can be found again on the next run.
      check(preferences.edit().putLong("anr_cursor", maxOf(newest, preferences.getLong("anr_cursor", 0L))).commit())
    }
  }
}
