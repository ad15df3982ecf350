package com.aldavia.network

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * 두 입구(home / overseas) 의 TCP 연결 시간을 재서 사용할 API base 를 고르는 라우팅 로직.
 * 측정은 throw 없이 끝나며, 도달 불가한 입구는 null 로 취급한다.
 */
object ApiRoute {

  /** home 의 TCP 연결 시간이 이 임계(ms) 이하면 home 을 선호. */
  const val OVERSEAS_CONNECT_MS = 100L

  /** 입구당 TCP 연결 시도 타임아웃(ms). 넘으면 도달 불가로 간주. */
  private const val PROBE_TIMEOUT_MS = 800

  /**
   * 두 측정 연결시간 → 선호 api base. home 이 임계 이하로 빠르거나 overseas 가 도달 불가(null)면
   * home, 아니면 overseas. throw 없음.
   */
  fun pick(home: String, overseas: String, homeMs: Long?, overseasMs: Long?): String {
    // Threshold is inclusive: homeMs 100 picks home, 150 with overseasMs 40 picks overseas. Both
    // null still picks home.
    val homeOk = homeMs != null && homeMs <= OVERSEAS_CONNECT_MS
    return when {
      homeOk || overseasMs == null -> home           /* home 이 빠르거나 overseas 도달 불가 */
      else -> overseas                               /* home 이 느리거나 미판정 → overseas */
    }
  }

  /**
   * 두 입구의 연결시간을 동시에 측정한 뒤 [pick] 으로 선호 api base 를 고른다.
   */
  suspend fun probe(home: String, overseas: String): String {
    val (homeMs, overseasMs) = coroutineScope {
      val homeProbe = async { connectMs(home) }
      val overseasProbe = async { connectMs(overseas) }
      // Both probes run concurrently, so the wait is the slower of the two.
      homeProbe.await() to overseasProbe.await()
    }
    return pick(home, overseas, homeMs, overseasMs)
  }

  /** 두 uri 가 같은 API base 인지 판정. */
  fun sameBase(a: String, b: String): Boolean =
    Http.apiBase(a)?.let { it == Http.apiBase(b) } ?: false

  /** 실제 TCP 연결을 두 번 시도해 가장 짧은 연결시간(ms)을 돌려준다. 전부 실패하면 null. */
  internal suspend fun connectMs(base: String): Long? = withContext(Dispatchers.IO) {
    val ep = Http.apiBase(base) ?: return@withContext null
    val samples = ArrayList<Long>(2)
    repeat(2) {
      val ms = try {
        Socket().use { socket ->
          val startNs = System.nanoTime()
          // The first sample includes hostname resolution, since the address is built after
          // startNs. A timeout or refusal throws, and that sample is dropped.
          socket.connect(InetSocketAddress(ep.host, ep.port), PROBE_TIMEOUT_MS)
          (System.nanoTime() - startNs) / 1_000_000L
        }
      } catch (e: Exception) {
        null
      }
      if (ms != null) samples += ms
    }
    // Keeps the faster of up to two samples, so 120 and 85 give 85. It is null if both fail.
    samples.minOrNull()
  }
}
