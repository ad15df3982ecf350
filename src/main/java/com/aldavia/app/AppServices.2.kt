package com.aldavia.app

import android.content.Context
import android.util.Log
import androidx.compose.runtime.staticCompositionLocalOf
import java.io.InputStream
import java.util.concurrent.CancellationException

/** 副作用兜底：失败只记日志并返回 null；取消须放行，故单独透传。 */
suspend fun <T> bestEffort(block: suspend () -> T): T? =
    try {
        // Swallowing cancellation here would let a cancelled coroutine keep running after this
        // call.
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Logs only the exception class name, so the message text never reaches the log.
        Log.w("aldaVia", "手账读写失败：${e.javaClass.simpleName}")
        null
    }

/** AppServices 在 Compose 树下的入口；未提供时读取即顺序错误，直接抛。 */
val LocalAppServices = staticCompositionLocalOf<AppServices> {
    error("AppServices 还没建：隐私政策同意之前不能用")
}

/**
 * 从资产里读出 [path] 的字节；读取失败（含资产缺失）返回 null。
 */
internal inline fun Context.readAsset(path: String): ByteArray? =
    runCatching { assets.open(path).use(InputStream::readBytes) }.getOrNull()
