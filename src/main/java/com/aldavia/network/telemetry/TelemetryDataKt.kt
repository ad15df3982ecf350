/*
 * Maps an ApiError to a short error code, unwrapping Stream failures recursively. The offline flag
 * only affects network errors that did not time out.
 */
@file:JvmName("TelemetryDataKt")

package com.aldavia.network.telemetry

import com.aldavia.network.ApiError

/**
 * 失败原因的封闭码：Stream 按其内部失败归类；Server 用 wire code；
 * Network 超时 → timeout，离线 → offline；其余一律 local_error。
 */
fun errorCode(error: ApiError, offline: Boolean): String =
  when (error) {
    is ApiError.Stream -> errorCode(error.failure, offline)
    is ApiError.Server -> error.code.wire
    is ApiError.Network ->
      when {
        // Timeout takes priority, so a timed-out request reports timeout even while offline.
        error.timeout -> "timeout"
        offline -> "offline"
        else -> "local_error"
      }
    else -> "local_error"
  }
