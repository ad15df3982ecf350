package com.aldavia.network

import com.aldavia.domain.ContractJson
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Remote config loader.
 *
 * Fetches a hosted config JSON (by default with a 5s call timeout); on
 * failure it returns the last cached config, or the built-in fallback when
 * no usable cache exists.
 */
class RemoteConfig(
    private val fallback: AppConfig,
    private val cache: ConfigCache,
    private val url: String,
    private val client: OkHttpClient = com.aldavia.network.Http.clientBuilder()
        .callTimeout(5, TimeUnit.SECONDS).build(),
) {
    /** Uses [defaultBase] as the fallback API base and the default config URL. */
    constructor(defaultBase: String, cache: ConfigCache) : this(
        fallback = AppConfig(apiBase = defaultBase),
        cache = cache,
        url = System.getProperty("aldavia.configUrl") ?: "https://www.config-host.example/config.json",
    )

    suspend fun load(): AppConfig {
        // Any ApiError degrades to the cache / built-in fallback.
        try {
            val body = com.aldavia.network.Http.fetch(client, Request.Builder().url(url).build())
            val parsed = parse(body)
            // A fetched body that fails validation is never cached and falls through to the cache.
            if (parsed != null) {
                // Cache persistence is best-effort: a write failure must not
                // discard an already-successful network fetch.
                try { cache.write(body) } catch (_: Exception) { }
                return parsed
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not swallowed as a failed fetch.
            throw e
        } catch (e: ApiError) {
            // network / timeout / non-2xx -> cached/fallback below
        }
        // Cache read is equally best-effort — a failed/corrupt cache falls
        // through to the built-in fallback.
        val cachedBody = try { cache.read() } catch (_: Exception) { null }
        // Cached bodies are revalidated; a stale or invalid one yields the fallback.
        return cachedBody?.let { parse(it) } ?: fallback
    }

    /**
     * Returns null on any parse, decode or validation failure.
     */
    private fun parse(body: String): AppConfig? = try {
        val el = ContractJson.json.parseToJsonElement(body).jsonObject
        val config = ContractJson.json.decodeFromJsonElement(AppConfig.serializer(), el)
        // The whole config is ignored unless v is present and equals 1,
        // apiBase is accepted by Http.apiBase, minAppVersion is x.y.z plain
        // integers, consentVersion is not blank and notice <= 4000 chars.
        val vEl = el["v"]
        // jsonPrimitive throws when v is an object or array; the catch below turns that into null.
        val vPrim = vEl?.jsonPrimitive
        val vInt = vPrim?.intOrNull
        val valid = vPrim != null && vInt == 1 &&
            Http.apiBase(config.apiBase) != null &&
            versionParts(config.minAppVersion) != null &&
            config.consentVersion.isNotBlank() &&
            config.notice.length <= 4000
        if (valid) config else null
    } catch (_: Exception) {
        null
    }
}
