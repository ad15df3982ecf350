/*
 * Shows a waiting screen for an account deletion that is not yet confirmed as finished, and lets
 * the user either continue the deletion or cancel it through app.accountDeletion. Every button
 * sends its work through runDeletion. That function uses the shared busy flag to block repeat
 * taps, clears any old error and records a new one, then either resolves the screen or opens the
 * device endpoint dialog. The dialog shows only after runDeletion sets choose. Both deletion paths
 * end in finishDeletion, which runs recovery and then resets auth on the main thread.
 */
package com.aldavia.app.auth

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.aldavia.app.AldaViaApp
import com.aldavia.designsystem.Tp
import com.aldavia.network.ApiError
import com.aldavia.network.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 注销等待页：上次注销尚未确认完成时显示, 可继续注销或取消注销；
 * server 不再接受本机登录时弹出本机终点选择。
 */
@Composable
internal fun DeletionWaiting(
    app: AldaViaApp,
    target: AccountDeletion.Target,
    onResolved: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // While one action runs, busy disables every button and stops the dialog from being dismissed.
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<ApiError?>(null) }
    // Only runDeletion sets choose to true. Dismissing the dialog clears it, but only when nothing
    // is running.
    val choose = remember { mutableStateOf(false) }

    AuthMessage("上次注销还没有确认完成。") {
        error.value?.let { AuthText(it.userMessage(), color = Tp.brand) }
        AuthButton("继续注销", enabled = !busy.value) {
            // The request runs on IO. onResolved is called only if request returns without
            // throwing.
            runDeletion(scope, busy, error, app, target, onResolved, choose) {
                withContext(Dispatchers.IO) {
                    app.accountDeletion.request(target, app.auth(target.environment).session, true) { finishDeletion(app) }
                }
                onResolved()
            }
        }
        AuthButton("不注销了", enabled = !busy.value) {
            runDeletion(scope, busy, error, app, target, onResolved, choose) {
                withContext(Dispatchers.IO) {
                    app.accountDeletion.cancelIfActive(target, app.auth(target.environment).session)
                }
                onResolved()
            }
        }
    }

    // server 不再接受本机登录时让用户选择本机终点：删除本机手账,
    // 或保留手账并退出重新登录。
    if (choose.value) {
        Dialog(onDismissRequest = { if (!busy.value) choose.value = false }) {
            Column(
                modifier = Modifier
                    .background(Tp.card, RoundedCornerShape(22.dp))
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                AuthText(
                    "服务器已不再接受这台手机的登录：可能注销已经完成，也可能账号在别的手机上登录了。",
                )
                (error.value as? ApiError.Storage)?.let { AuthText(it.userMessage(), color = Tp.brand) }
                AuthButton("删除本机手账", !busy.value) {
                    runDeletion(scope, busy, error, app, target, onResolved, choose) {
                        // NonCancellable lets the local deletion finish even if the screen leaves
                        // composition and scope is cancelled.
                        withContext(NonCancellable + Dispatchers.IO) {
                            app.accountDeletion.deleteByChoice(target) { finishDeletion(app) }
                        }
                        onResolved()
                    }
                }
                AuthButton("保留手账，重新登录", !busy.value) {
                    runDeletion(scope, busy, error, app, target, onResolved, choose) {
                        withContext(NonCancellable + Dispatchers.IO) {
                            app.accountDeletion.keepAndSignOut(target)
                        }
                        // resetAuth runs only after keepAndSignOut returns, back in the launching
                        // coroutine.
                        app.resetAuth()
                        onResolved()
                    }
                }
            }
        }
    }
}

private fun runDeletion(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<ApiError?>,
    app: AldaViaApp,
    target: AccountDeletion.Target,
    onResolved: () -> Unit,
    choose: MutableState<Boolean>,
    block: suspend () -> Unit,
) {
    // A second tap during a running action returns here without launching again.
    if (busy.value) return
    busy.value = true
    error.value = null
    scope.launch {
        try {
            block()
        } catch (apiError: ApiError) {
            error.value = apiError
            // 本机仍有未提交的注销 intent 时留在等待页；只有 server 拒绝本机登录
            // （UNAUTHORIZED/ACCOUNT_DISABLED）才弹出本机终点选择。其余情况视为已结算。
            if (!app.accountDeletion.pending && app.accountDeletion.intent(target.environment) != null) {
                if (apiError is ApiError.Server &&
                    apiError.code in setOf(ApiError.Code.UNAUTHORIZED, ApiError.Code.ACCOUNT_DISABLED)
                ) {
                    choose.value = true
                }
            } else {
                onResolved()
            }
        } finally {
            // busy is cleared on success, on ApiError, and also when some other exception escapes
            // uncaught.
            busy.value = false
        }
    }
}

/**
 * 注销完成后：恢复本机清理, 再在主线程重置登录状态。
 */
private suspend fun finishDeletion(app: AldaViaApp) {
    app.recoverAccountDeletion()
    // Main.immediate runs resetAuth at once if already on the main thread, and otherwise
    // dispatches it there.
    withContext(Dispatchers.Main.immediate) { app.resetAuth() }
}
