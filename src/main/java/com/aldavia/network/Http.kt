/*
 * Builds OkHttp requests against one validated API base and runs them as suspending calls or as a
 * streamed Flow of text lines, turning every failure into an ApiError. forApi is the entry point:
 * apiBase checks the URL, clientBuilder sets timeouts and turns off retries and redirects, and
 * HTTPS to an IP host gets a trust store built from the supplied CA. Callers first build a Request
 * with request, then pass it to json, audio, conditionalAudio or lines. All of these share the
 * instance's base and client, and speech recognition calls use a lazily derived client. Response
 * bodies are read under byte caps, and error bodies are decoded by error into ApiError.Server or
 * ApiError.Unexpected.
 */
package com.aldavia.network

import com.aldavia.domain.ContractJson
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.tls.HandshakeCertificates

/** OkHttp/TLS edge.  Security policy: HTTPS only (cleartext only for explicit
 *  loopback development), a caller-supplied CA for HTTPS on IP hosts,
 *  redirects disabled, credentials only in Authorization headers, and no
 *  automatic retries on connection failure. */
class Http(internal val base: HttpUrl, internal val client: OkHttpClient, private val version: String) {

    /**
     * The path is resolved against base, and a null result throws Unexpected. Each call makes a
     * fresh random X-Request-ID, so rebuilding a request for a retry gives it a new id.
     */
    internal fun request(path: String, method: String = "GET", body: JsonObject? = null, access: String? = null): Request {
        val builder = Request.Builder()
            .url(base.resolve(path) ?: throw ApiError.Unexpected())
            .header("X-Platform", "android")
            .header("X-App-Version", version)
            .header("X-Request-ID", UUID.randomUUID().toString())
        if (access != null) {
            // The token must be printable ASCII from 0x21 to 0x7e, so spaces, CR, LF and non-ASCII
            // characters are refused before they reach the header. For example, "ab cd" fails
            // because a space is 0x20.
            if (access.isEmpty() || !access.all { it.code in 0x21..0x7e }) throw ApiError.Unexpected()
            builder.header("Authorization", "Bearer $access")
        }
        // With no body the request body is null, and OkHttp's builder throws for methods such as
        // POST that require a body.
        val requestBody = body?.toString()?.toRequestBody("application/json; charset=utf-8".toMediaType())
        return builder.method(method, requestBody).build()
    }

    /** Speech recognition gets a longer read timeout than other calls. */
    private val asrClient by lazy {
        // newBuilder shares the base client's pool and dispatcher and changes only the read
        // timeout. The 35 second call timeout still caps the whole exchange.
        client.newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /** Returns the raw JSON response body, or throws a typed ApiError. */
    internal suspend fun json(request: Request, expectedStatus: Int = 200): String {
        // This matches the exact encoded path, so a query string makes no difference, but a
        // trailing slash would select the default client.
        val callClient = if (request.url.encodedPath == "/v1/speak/asr") asrClient else client
        return fetch(callClient, request, expectedStatus)
    }

    /**
     * conditionalAudio returns null only for a 304 answering an If-None-Match request, and audio
     * treats that case as Unexpected.
     */
    internal suspend fun audio(request: Request): ByteArray =
        conditionalAudio(request) ?: throw ApiError.Unexpected()

    internal suspend fun conditionalAudio(request: Request): ByteArray? =
        suspendCancellableCoroutine { c ->
            val call = client.newCall(request)
            // Cancelling the coroutine cancels the enqueued call, so the callback then fails or
            // never resumes.
            c.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) =
                    c.resumeWithException(ApiError.Network(e is InterruptedIOException))
                // runCatching turns any throw inside, including the ApiError from error, into a
                // failed resumption. use closes the response on every path.
                override fun onResponse(call: Call, response: Response) = c.resumeWith(runCatching {
                    response.use {
                        // A 304 without If-None-Match is not a 2xx code, so it goes on to the
                        // error path.
                        if (it.code == 304 && request.header("If-None-Match") != null) return@use null
                        if (!it.isSuccessful) throw error(it, readBody(it))
                        // Other 2xx codes, such as 204, are rejected.
                        if (it.code != 200) throw ApiError.Unexpected()
                        val source = it.body.source()
                        // Only type/subtype is compared, so parameters are ignored. A missing
                        // Content-Type gives null, which is rejected.
                        val mediaType = it.body.contentType()?.let { type -> "${type.type}/${type.subtype}" }
                        if (mediaType != "audio/mpeg") throw ApiError.Unexpected()
                        // The code asks for 1 MiB plus one byte. If 1,048,577 bytes arrive, the
                        // body is too big, and an empty body buffers 0 bytes. Both fail the range
                        // check.
                        source.request(1_048_577)
                        if (source.buffer.size !in 1L..1_048_576L) throw ApiError.Unexpected()
                        source.buffer.readByteArray()
                    }
                })
            })
        }

    /** Streams UTF-8 newline records, enforcing a 64 KiB line limit. Unless
     *  rawErrors is set, an error record terminates the stream typed. */
    internal fun lines(request: Request, rawErrors: Boolean = false): Flow<String> = flow {
        val call = client.newCall(request)
        // A stream may outlive the whole-call limit; the per-read timeout still applies.
        call.timeout().clearTimeout()
        coroutineScope {
            // execute blocks, so coroutine cancellation alone cannot interrupt it. This child
            // starts undispatched so it is already waiting, and its finally cancels the call,
            // which unblocks the read.
            val watcher = launch(start = CoroutineStart.UNDISPATCHED) {
                try { awaitCancellation() } finally { call.cancel() }
            }
            // This flag separates a failure before any content from a failure after some lines
            // were emitted. Only the second kind is wrapped in ApiError.Stream.
            var sawApplicationLine = false
            try {
                call.execute().use {
                    // A 401 maps to UNAUTHORIZED without reading the body.
                    if (it.code == 401) throw ApiError.Server(ApiError.Code.UNAUTHORIZED)
                    if (!it.isSuccessful) throw error(it, readBody(it))
                    if (it.code != 200) throw ApiError.Unexpected()
                    val source = it.body.source()
                    // request(1) returns false at end of stream, which ends the loop normally.
                    while (source.request(1)) {
                        currentCoroutineContext().ensureActive()
                        // indexOf loads data until it finds a newline or has scanned 65,537 bytes.
                        // A result of -1 with more than 65,536 bytes buffered means an overlong
                        // line. Otherwise the stream ended, and the unterminated tail becomes the
                        // last line.
                        val lineEnding = source.indexOf('\n'.code.toByte(), 0, 65_537)
                        val line = if (lineEnding >= 0) source.readUtf8LineStrict(65_536)
                            else if (source.buffer.size > 65_536) throw ApiError.Unexpected()
                            else source.readUtf8()
                        // Lines that are not JSON objects give a null record and are still emitted
                        // as raw text.
                        val record = runCatching { ContractJson.json.parseToJsonElement(line).jsonObject }.getOrNull()
                        // The error line itself is never emitted. Its code is matched by wire
                        // value, an unknown code becomes Stream(Unexpected), and the ApiError
                        // catch below emits it.
                        if (!rawErrors && record?.get("k")?.jsonPrimitive?.content == "error")
                            throw ApiError.Stream(
                                ApiError.Code.entries.firstOrNull { entry ->
                                    entry.wire == record?.get("code")?.jsonPrimitive?.content
                                }?.let { ApiError.Server(it) } ?: ApiError.Unexpected())
                        // Blank lines are dropped and do not set sawApplicationLine.
                        if (line.isNotBlank()) {
                            sawApplicationLine = true
                            // Items and failures cross flowOn as Result values, and the final map
                            // rethrows failures in the collector.
                            emit(Result.success(line))
                        }
                    }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown before the broader catches so it is never turned into
                // an error value.
                throw error
            } catch (error: ApiError) {
                emit(Result.failure(error))
            } catch (error: IOException) {
                // If the IOException came from the watcher cancelling the call, the scope is no
                // longer active, so this throws cancellation instead of emitting a network error.
                currentCoroutineContext().ensureActive()
                val network = ApiError.Network(error is InterruptedIOException)
                emit(Result.failure(if (sawApplicationLine) ApiError.Stream(network) else network))
            } catch (_: Exception) {
                currentCoroutineContext().ensureActive(); emit(Result.failure(ApiError.Unexpected()))
            } finally {
                call.cancel()
                // coroutineScope waits for its children, so without this cancel the watcher would
                // keep the flow from ever finishing.
                watcher.cancel()
            }
        }
    }.flowOn(Dispatchers.IO).map { it.getOrThrow() }

    companion object {
        /**
         * An invalid base throws Unexpected. For HTTPS to an IP host, HandshakeCertificates is
         * built without platform roots, so only the supplied CA is trusted. Hostnames keep the
         * default trust.
         */
        fun forApi(
            base: String,
            version: String,
            allowLocalHttp: Boolean = false,
            caCertificate: ByteArray? = null,
        ): Http {
            val urlValue = apiBase(base, allowLocalHttp) ?: throw ApiError.Unexpected()
            val clientBuilder = clientBuilder()
            if (urlValue.isHttps && isIp(urlValue.host)) {
                val certificates = HandshakeCertificates.Builder()
                if (caCertificate != null) {
                    // Bytes that do not parse as an X.509 certificate, or do not cast to one,
                    // become Unexpected.
                    val certificate = try {
                        CertificateFactory.getInstance("X.509")
                            .generateCertificate(ByteArrayInputStream(caCertificate)) as X509Certificate
                    } catch (_: Exception) { throw ApiError.Unexpected() }
                    certificates.addTrustedCertificate(certificate)
                }
                val trust = certificates.build()
                clientBuilder.sslSocketFactory(
                    trust.sslSocketFactory(),
                    trust.trustManager,
                )
            }
            val http = clientBuilder.build()
            return Http(urlValue, http, version)
        }

        /**
         * The 35 second call timeout covers connect, write and read together, so it still limits a
         * slow stream of 20 second reads.
         */
        internal fun clientBuilder(): OkHttpClient.Builder = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .followRedirects(false)
            .followSslRedirects(false)

        /**
         * Returns null for any URL with user info, a query, a fragment or a path other than "/".
         * For example, a base ending in "/v1" is refused, while a bare host parses to the path
         * "/".
         */
        internal fun apiBase(value: String, allowLocalHttp: Boolean = false): HttpUrl? {
            val url = value.toHttpUrlOrNull() ?: return null
            if (url.username.isNotEmpty() || url.password.isNotEmpty() || url.query != null ||
                url.fragment != null || url.encodedPath != "/") return null
            if (!url.isHttps && (!allowLocalHttp || url.host !in setOf("127.0.0.1", "localhost", "10.0.2.2")))
                return null
            return url
        }

        /**
         * HttpUrl gives IPv6 hosts without brackets, so any colon marks one. The regex accepts
         * four dot-separated digit runs.
         */
        private fun isIp(host: String) = host.contains(':') || host.matches(Regex("[0-9]+(?:\\.[0-9]+){3}"))

        internal suspend fun fetch(client: OkHttpClient, request: Request, expectedStatus: Int = 200): String =
            fetchResponse(client, request, expectedStatus).body

        internal suspend fun fetchResponse(
            client: OkHttpClient,
            request: Request,
            expectedStatus: Int = 200,
            conditional: Boolean = false,
            maxBodyBytes: Long = 65_536,
        ): ResultBody = suspendCancellableCoroutine { c ->
            val call = client.newCall(request)
            c.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) =
                    c.resumeWithException(ApiError.Network(e is InterruptedIOException))
                // An ApiError thrown inside use is caught below as itself. Any other exception
                // becomes a plain Unexpected.
                override fun onResponse(call: Call, response: Response) = c.resumeWith(try {
                    Result.success(response.use {
                        if (it.code == 401) throw ApiError.Server(ApiError.Code.UNAUTHORIZED)
                        // 304 is accepted only when the caller opted in and sent If-None-Match.
                        // The result has an empty body and the server's ETag.
                        if (conditional && it.code == 304 && request.header("If-None-Match") != null)
                            return@use ResultBody(304, "", it.header("ETag"))
                        // If reading the error body fails, for example with a Network error, the
                        // result is instead Unexpected carrying the status and Retry-After.
                        if (!it.isSuccessful) throw try {
                            error(it, readBody(it))
                        } catch (_: ApiError) {
                            ApiError.Unexpected(it.code, retryAfter(it))
                        }
                        // The body is read and capped before the status check, so an oversized
                        // body fails even on the expected code. A 201 when 200 was expected is
                        // rejected.
                        val body = readBody(it, maxBodyBytes)
                        if (it.code != expectedStatus) throw ApiError.Unexpected()
                        ResultBody(it.code, body, it.header("ETag"))
                    })
                } catch (error: ApiError) {
                    Result.failure(error)
                } catch (_: Exception) {
                    Result.failure(ApiError.Unexpected())
                })
            })
        }

        internal fun readBody(response: Response, maxBytes: Long = 65_536): String =
            try {
                val source = response.body.source()
                // Asking for one byte past the cap shows overflow. With the default, a 65,537-byte
                // body fills the buffer past 65,536 and is rejected.
                source.request(maxBytes + 1)
                if (source.buffer.size > maxBytes) throw ApiError.Unexpected()
                source.buffer.readUtf8()
            } catch (error: IOException) {
                throw ApiError.Network(error is InterruptedIOException)
            }

        private fun retryAfter(response: Response): Int? =
            response.header("Retry-After")?.toIntOrNull()?.takeIf { it >= 0 }

        private fun error(response: Response, body: String): ApiError {
            if (response.code == 401) return ApiError.Server(ApiError.Code.UNAUTHORIZED)
            return try {
                // A body without an "error" object makes !! throw, which falls to the catch and
                // gives Unexpected with the status.
                val e = ContractJson.json.parseToJsonElement(body).jsonObject["error"]!!.jsonObject
                val code = ApiError.Code.entries.firstOrNull { it.wire == e["code"]?.jsonPrimitive?.content }
                    ?: return ApiError.Unexpected(response.code, retryAfter(response))
                ApiError.Server(
                    code,
                    (e["retry_after"]?.jsonPrimitive?.intOrNull ?: response.header("Retry-After")?.toIntOrNull())
                        ?.takeIf { it >= 0 },
                    e["consent_version"]?.jsonPrimitive?.content,
                    e["scope"]?.jsonPrimitive?.content,
                )
            } catch (_: Exception) {
                ApiError.Unexpected(response.code, retryAfter(response))
            }
        }

        /**
         * etag is null when the response carries no ETag header.
         */
        internal data class ResultBody(val status: Int, val body: String, val etag: String?)
    }
}
