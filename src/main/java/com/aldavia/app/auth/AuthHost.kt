/*
 * Decides what the app shows at startup and around sign-in. In mock mode with no pending account
 * deletion, it renders the root view directly. Otherwise AuthHost recovers any interrupted
 * deletion, checks for a deletion target, builds an auth runtime and hands it to AuthContent.
 * AuthContent watches the session state flow and local flags and shows one screen at a time: local
 * cleanup, forced update, login, consent, account fetch, or the main root view with per-user
 * services. Network actions go through a local run helper that drops calls while busy and maps
 * server error codes to screen flags. A deletion target flows back to AuthHost through onWaiting,
 * which clears services and switches to the waiting screen.
 */
package com.aldavia.app.auth

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.aldavia.app.AppBackend
import com.aldavia.app.AppFlags
import com.aldavia.app.LocalAppServices
import com.aldavia.app.RootView
import com.aldavia.app.AldaViaApp
import com.aldavia.app.account.AccountActions
import com.aldavia.app.privacy.PolicyPage
import com.aldavia.app.privacy.PolicyText
import com.aldavia.app.telemetry.TelemetryScreen
import com.aldavia.designsystem.Tp
import com.aldavia.network.ApiError
import com.aldavia.network.ErrorUse
import com.aldavia.network.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 真后端导航：启动恢复、登录、协议再授权和注销收尾。 */
@Composable
internal fun AuthHost(app: AldaViaApp, flags: AppFlags, fresh: Boolean) {
    // Mode is remembered once, so it stays fixed for as long as AuthHost remains in composition.
    val mode = remember { AppBackend.mode(app) }
    // Mock mode skips recovery only while no deletion is pending. With a pending deletion it still
    // runs the startup effect below, so recovery and the waiting screen come first.
    if (mode == "mock" && !app.accountDeletion.pending) {
        val services = remember { app.services(flags, fresh) }
        CompositionLocalProvider(LocalAppServices provides services) { RootView() }
        return
    }
    var runtime by remember { mutableStateOf<AuthRuntime?>(null) }
    var startupError by remember { mutableStateOf<String?>(null) }
    var startupTry by remember { mutableStateOf(0) }
    var recovered by remember { mutableStateOf(false) }
    var waiting by remember { mutableStateOf<AccountDeletion.Target?>(null) }
    // Re-runs whenever startupTry is bumped by the retry button or the waiting callback. recovered
    // is set only after recovery, the intent lookup and runtime creation all succeed, so an
    // ApiError leaves the message screen up with a retry button.
    LaunchedEffect(mode, startupTry) {
        try {
            startupError = null
            app.recoverAccountDeletion()
            waiting = app.accountDeletion.intent(mode)
            // 注销等待中不构造 runtime。
            if (mode != "mock" && waiting == null) runtime = app.auth(mode).also(app.telemetry::bind)
            recovered = true
        } catch (error: ApiError) {
            app.telemetry.error(error)
            // While a deletion is pending, the server text is replaced, because local cleanup must
            // finish before any journal opens.
            startupError =
                if (app.accountDeletion.pending) "本机数据处理未完成，请重试。完成前无法打开手账。"
                else error.userMessage()
        }
    }
    // During recovery startupError is null, so the placeholder shows without a button; the retry
    // button appears only after a failure.
    if (!recovered) {
        AuthMessage(startupError ?: "正在准备…") {
            if (startupError != null) AuthButton("重试") { startupTry += 1 }
        }
    } else if (waiting != null) {
        DeletionWaiting(app, waiting!!) {
            // 清空状态后重新走启动恢复。
            waiting = null
            runtime = null
            recovered = false
            startupTry += 1
        }
    } else if (mode == "mock") {
        val services = remember { app.services(flags, fresh) }
        CompositionLocalProvider(LocalAppServices provides services) { RootView() }
    } else if (runtime != null) AuthContent(app, runtime!!, flags.copy(demoDiary = false)) { target ->
        app.clearServices()
        waiting = target
    }
}

@Composable
private fun AuthContent(app: AldaViaApp, runtime: AuthRuntime, flags: AppFlags, onWaiting: (AccountDeletion.Target) -> Unit) {
    val session = runtime.session
    // The State object is kept as well as the delegated value so that DeleteAccountAction can read
    // the live session state.
    val sessionState = session.state.collectAsStateWithLifecycle()
    val state by sessionState
    val appScope = rememberCoroutineScope()
    val context = LocalContext.current
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<ApiError?>(null) }
    var actionError by remember { mutableStateOf(ErrorUse.GENERAL) }
    var legalRead by remember { mutableStateOf<PolicyText?>(null) }
    // Several flags are held as MutableState objects so that helper functions outside this
    // composable can write them.
    val deletingState = remember { mutableStateOf(false) }
    var deleting by deletingState
    val cleanupUserIdState = remember { mutableStateOf<Long?>(null) }
    var cleanupUserId by cleanupUserIdState
    var mustUpdate by remember { mutableStateOf(runtime.config.needsUpdate("0.3.0")) }
    val needsConsentState = remember { mutableStateOf(false) }
    var needsConsent by needsConsentState
    var pendingNotice by remember { mutableStateOf<String?>(runtime.notice()) }
    val welcomeState = remember { mutableStateOf(false) }
    var welcome by welcomeState
    // This is an elapsedRealtime timestamp for the end of the SMS cooldown, saved across
    // recreation; 0 means no cooldown.
    val retryAtState = rememberSaveable { mutableStateOf(0L) }
    var retryAt by retryAtState
    var seconds by remember { mutableStateOf(0) }
    // 短信重发倒计时。
    LaunchedEffect(retryAt) {
        do {
            // Rounds up to whole seconds. With 1,200 ms left, (1200+999)/1000 = 2; at 1,000 ms it
            // becomes 1. The loop polls every 250 ms until 0, and a new retryAt restarts the
            // effect.
            seconds = ((retryAt - SystemClock.elapsedRealtime() + 999L) / 1_000L).coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            if (seconds > 0) delay(250)
        } while (seconds > 0)
    }

    // 同一时间只跑一个网络操作，失败时按错误码切换界面。
    fun run(use: ErrorUse = ErrorUse.GENERAL, block: suspend () -> Unit) {
        // A call made while busy is dropped, so double taps start no second request. actionError
        // records which ErrorUse the message should be worded for.
        if (busy) return
        busy = true
        error = null
        actionError = use
        appScope.launch {
            try {
                block()
            } catch (failure: ApiError) {
                error = failure
                // Server codes also flip screen flags. Consent is required only if a session
                // exists, and the rate limit is applied only to SMS sends.
                if (failure is ApiError.Server) when (failure.code) {
                    ApiError.Code.UPGRADE_REQUIRED -> mustUpdate = true
                    ApiError.Code.CONSENT_REQUIRED -> if (session.state.value.hasSession) needsConsent = true
                    // retryAfter is read as seconds, defaulting to 60: a value of 30 puts retryAt
                    // 30,000 ms ahead.
                    ApiError.Code.RATE_LIMITED -> if (use == ErrorUse.SMS) retryAt = SystemClock.elapsedRealtime() + (failure.retryAfter ?: 60) * 1_000L
                    else -> Unit
                }
            } finally {
                // busy is reset on success and on failure alike; exceptions other than ApiError
                // still propagate from the coroutine.
                busy = false
            }
        }
    }

    fun me() {
        // The refresh runs on the IO dispatcher inside run, so it shares the busy guard and error
        // mapping.
        run { withContext(Dispatchers.IO) { SessionMeRefresh(session).run() } }
    }

    // When the session ends, services are cleared and the deletion, consent and cleanup flags are
    // reset, so no stale screen covers login.
    LaunchedEffect(state.hasSession) {
        if (!state.hasSession) {
            app.clearServices()
            deleting = false
            needsConsent = false
            cleanupUserId = null
        }
    }
    // An error carried by the session state, not only one from run, can force the update or
    // consent screens.
    LaunchedEffect(state.error) {
        when ((state.error as? ApiError.Server)?.code) {
            ApiError.Code.UPGRADE_REQUIRED -> mustUpdate = true
            ApiError.Code.CONSENT_REQUIRED -> needsConsent = true
            else -> Unit
        }
    }
    // Each account change sets needsConsent from consentOk, which can clear a flag set by an
    // earlier error.
    LaunchedEffect(state.account) { state.account?.let { needsConsent = !it.consentOk } }
    // mustUpdate wins over login and consent here, matching the screen order below.
    TelemetryScreen(
        when {
            mustUpdate -> "other"
            !state.hasSession -> "login"
            needsConsent -> "consent"
            else -> null
        },
        app.telemetry,
    )
    LaunchedEffect(mustUpdate) {
        if (mustUpdate) app.telemetry.event("upgrade_prompt_shown")
    }
    LaunchedEffect(error) { error?.let(app.telemetry::error) }
    Box(Modifier.fillMaxSize().background(Tp.bg), contentAlignment = Alignment.TopStart) {
        // Order matters: unfinished local cleanup is checked first, so not even the update prompt
        // can hide it. Then come update, login, consent, missing userId, and finally the main app.
        when {
            cleanupUserId != null -> AuthMessage(
                if (busy) "正在删除本机手账…"
                else "账号已注销，本机手账尚未删除完毕。请重试，完成前无法打开手账。",
            ) {
                if (!busy) AuthButton("继续删除手账") {
                    run {
                        // The state holder is passed so the helper can write cleanupUserId.
                        cleanupLocalUser(session, cleanupUserIdState, app)
                    }
                }
            }
            mustUpdate -> AuthMessage("当前版本过旧，请到下载页更新后继续使用。") {
                AuthButton("前往下载页") {
                    // runCatching ignores a failure to start the activity, such as no app handling
                    // the view intent.
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://download.example/beta/"))) }
                }
            }
            // The message prefers the latest run error over the session error. The invite flag is
            // true only for the two invite codes from a run error.
            !state.hasSession -> LoginScreen(
                { input ->
                    run { loginAndResume(app, session, input, welcomeState) }
                },
                { phone ->
                    run(ErrorUse.SMS) { sendSmsAndStartRetry(runtime, phone, retryAtState) }
                },
                { legalRead = it },
                busy,
                seconds,
                (error ?: state.error)?.userMessage(actionError),
                (error as? ApiError.Server)?.code in setOf(ApiError.Code.INVITE_REQUIRED, ApiError.Code.INVITE_INVALID),
            )
            needsConsent -> AuthMessage("请阅读并同意当前版本的协议") {
                PolicyLink("《用户协议》") { legalRead = PolicyText.TERMS }
                PolicyLink("《隐私政策》") { legalRead = PolicyText.PRIVACY }
                // A CONSENT_REQUIRED error is not shown as text, since this screen already asks
                // for consent.
                val consentWording = error?.takeUnless { it is ApiError.Server && it.code == ApiError.Code.CONSENT_REQUIRED }
                if (consentWording != null) AuthText(consentWording.userMessage(), color = Tp.brand)
                AuthButton("同意并继续", !busy) {
                    run {
                        withContext(Dispatchers.IO) { consentAndLoadAccount(session, app, runtime.config.consentVersion) }
                        // The flag is cleared only after consentAndLoadAccount returns without
                        // throwing.
                        needsConsent = false
                    }
                }
                AuthButton("退出登录", !busy) {
                    run {
                        logoutAndClearConsent(session, app, needsConsentState)
                        app.clearServices()
                    }
                }
            }
            // Without a userId no services can be built, so the user can only retry the account
            // fetch or log out.
            state.userId == null -> AuthMessage("需要获取账号信息后才能打开手账") {
                error?.let { AuthText(it.userMessage(), color = Tp.brand) }
                AuthButton(if (busy) "请稍候…" else "重试", !busy) { me() }
                AuthButton("退出登录", !busy) {
                    run {
                        logoutTelemetryAndSession(app, session)
                        app.clearServices()
                    }
                }
            }
            // 换环境或换账号时重建服务。
            else -> key(runtime.environment, state.userId) {
                // remember inside key ties services to the environment and userId pair; a change
                // to either rebuilds them.
                val services = remember { app.services(flags, false, state.userId, runtime.environment, runtime) }
                // welcome is set through welcomeState during login. The toast is posted once on
                // the new services, then the flag is reset.
                LaunchedEffect(welcome) {
                    if (welcome) {
                        services.toast = "欢迎加入内测"
                        welcome = false
                    }
                }
                // When speakPercent changes it is pushed to services.speaking; a null speaking
                // service is skipped.
                LaunchedEffect(state.account?.speakPercent) { state.account?.speakPercent?.let { services.speaking?.quota(it) } }
                CompositionLocalProvider(LocalAppServices provides services) {
                    RootView(
                        AccountActions(
                            state.account?.phone ?: "正在获取…",
                            state.account?.photosToday,
                            state.account?.dailyPhotoLimit,
                            state.account?.createdAt,
                            busy,
                            error?.userMessage(),
                            { legalRead = it },
                            {
                                run {
                                    logoutTelemetryAndSession(app, session)
                                    app.clearServices()
                                }
                            },
                            {
                                error = null
                                // This only opens the dialog; nothing is sent until the confirm
                                // button.
                                deleting = true
                            },
                            { me() },
                            state.account?.speakPercent,
                        ),
                        pendingNotice,
                    ) {
                        // pendingNotice was read once at first composition, so it is cleared by
                        // hand after dismissNotice.
                        runtime.dismissNotice()
                        pendingNotice = null
                    }
                }
            }
        }
        // Drawn last in the Box, the policy page overlays whichever screen is active.
        legalRead?.let { PolicyPage(it) { legalRead = null } }
    }
    // The dialog shows only while a session exists and no cleanup is pending; once cleanupUserId
    // is set, the cleanup screen takes over.
    if (deleting && state.hasSession && cleanupUserId == null) {
        // Outside taps are ignored while busy, so a running deletion cannot be hidden.
        Dialog(onDismissRequest = {
            if (!busy) {
                deleting = false
                error = null
            }
        }) {
            Column(Modifier.background(Tp.card, RoundedCornerShape(22.dp)).verticalScroll(rememberScrollState()).padding(22.dp), Arrangement.spacedBy(14.dp)) {
                AuthText("注销账号", 22, bold = true)
                AuthText("服务器上的账号身份和用量记录将删除，所有手机都会退出。用过的内测码不能再用，再注册需要新内测码。")
                AuthText("这台手机上该账号的全部手账（照片、贴纸、录音和海报）将删除，无法找回。请先导出需要保留的海报。")
                AuthText("已保存到系统相册或分享出去的海报不受影响。")
                error?.let { AuthText(it.userMessage(), 13, Tp.brand) }
                AuthButton("注销并删除手账", !busy) {
                    run {
                        // With no userId the block returns at once, still inside run, so busy is
                        // reset.
                        state.userId ?: return@run
                        // A pending intent hands off to AuthHost's waiting screen. Otherwise the
                        // local data is cleared once the server accepted and the session ended.
                        DeleteAccountAction(runtime, app, onWaiting, sessionState, session, cleanupUserIdState, deletingState).run()
                    }
                }
                AuthButton("取消", !busy, true) {
                    deleting = false
                    error = null
                }
            }
        }
    }
}

/**
 * The id is written before recovery runs, so AuthContent shows the cleanup screen during the IO
 * work, and it stays with its retry button if recovery throws. The id is not cleared here.
 */
internal suspend fun deleteLocal(cleanupUserId: MutableState<Long?>, app: AldaViaApp, userId: Long) {
    cleanupUserId.value = userId
    withContext(Dispatchers.IO) { app.recoverAccountDeletion() }
}

@Composable
fun AuthMessage(text: String, content: @Composable () -> Unit) {
    // safeDrawingPadding keeps the text clear of system bars and cutouts; content sits below the
    // text, 20 dp apart.
    Box(Modifier.fillMaxSize().background(Tp.bg).safeDrawingPadding().padding(24.dp), Alignment.Center) { Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
        AuthText(text)
        content()
    } }
}
