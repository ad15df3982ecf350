/*
 * Implements the account's network calls on top of an authenticated session. Most calls take an
 * access token from Session.authorized, build an OkHttp request with the private json or binary
 * helpers, and send it through Http. The request is sent either as a single JSON or audio call, or
 * as a line-by-line stream that is decoded into a Flow. Every photo-tied request carries an
 * X-Photo-ID header. Invalid payloads are rejected locally as BAD_REQUEST before anything is sent.
 */
package com.aldavia.network

import com.aldavia.domain.ContractJson
import com.aldavia.domain.GuessResult
import com.aldavia.domain.PosterBlock
import com.aldavia.domain.RecognizeEvent
import com.aldavia.domain.RewriteTier
import com.aldavia.domain.SentenceQuery
import com.aldavia.domain.WordQuery
import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Connected client: every call runs through [Session.authorized] and goes
 * out over [Http]; the speaking calls are delegated to [HttpSpeakApi].
 */
class HttpAldaViaApi(
    private val http: Http,
    private val session: Session,
) : AldaViaApi, WordAudioApi, SentenceAudioApi, SpeakApi by HttpSpeakApi(http, session) {

    /**
     * The word is not sent as a path segment. It is normalized and added as a query parameter to
     * the URL that Http built.
     */
    override suspend fun wordAudio(word: String): ByteArray =
        session.authorized { access ->
            val request = http.request("/v1/words/audio", access = access)
            // The request is rebuilt rather than changed in place, so every header that
            // http.request set stays on it.
            http.audio(
                request.newBuilder().url(
                    request.url.newBuilder()
                        .addQueryParameter("word", WordQuery.normalize(word))
                        .build(),
                ).build(),
            )
        }

    override suspend fun sentenceAudio(text: String, speed: Double, voice: String?): ByteArray {
        // No chosen voice means the default, emily.
        val voice = voice ?: "emily"
        // Only speeds listed in SentenceQuery.SPEEDS are accepted. Any other value throws
        // IllegalArgumentException before a token is requested.
        require(speed in SentenceQuery.SPEEDS)
        require(voice == "emily" || voice == "david")
        val body = buildMap {
            put("text", JsonPrimitive(SentenceQuery.normalize(text)))
            put("speed", JsonPrimitive(speed))
            // The voice key is left out for emily, so only "david" ever appears in the body.
            if (voice != "emily") put("voice", JsonPrimitive(voice))
        }
        return session.authorized { access ->
            http.audio(
                http.request(
                    "/v1/sentences/audio", "POST", JsonObject(body), access,
                ),
            )
        }
    }

    // --- plan and quota helpers ------------------------------------

    /** True once the session has loaded the account. */
    val hasLoadedAccount: Boolean get() = session.state.value.account != null

    /** Today's speaking quota from `me`: percent used (null when
     *  untracked) and the reset instant. */
    suspend fun speakingQuota(): Pair<Int?, Instant?> =
        session.me().let {
            // speakResetsAt has to be an ISO-8601 instant. Instant.parse throws on any other
            // format, while a null value gives a null reset time.
            it.speakPercent to it.speakResetsAt?.let(Instant::parse)
        }

    // --- photo-tied ------------------------------------------------

    override fun recognize(photoId: UUID, jpeg: ByteArray): Flow<RecognizeEvent> =
        stream(RecognizeEvent.serializer()) { access ->
            requirePayload(jpeg.isNotEmpty() && jpeg.size < 2_097_152)
            // The flow is cold, so this size check runs only when the flow is collected, not when
            // recognize is called. An empty image or one of 2,097,152 bytes or more fails there.
            binary("/v1/recognize", photoId, access, jpeg, "image/jpeg")
        }

    /**
     * The request is encoded to a JSON object and posted. The reply text is handed to decode,
     * which turns any parse failure into ApiError.Unexpected.
     */
    override suspend fun guess(photoId: UUID, request: SentenceRequest): GuessResult =
        session.authorized { access ->
            decode(
                GuessResult.serializer(),
                http.json(
                    json(
                        "/v1/guess", photoId, access,
                        ContractJson.json.encodeToJsonElement(SentenceRequest.serializer(), request).jsonObject,
                    ),
                ),
            )
        }

    override fun rewrite(
        photoId: UUID,
        request: SentenceRequest,
        meaning: String,
    ): Flow<RewriteTier> = stream(RewriteTier.serializer()) { access ->
        val body = ContractJson.json.encodeToJsonElement(SentenceRequest.serializer(), request)
            .jsonObject + ("meaning" to JsonPrimitive(meaning))
        // The meaning field is merged into the encoded request. If SentenceRequest already has a
        // meaning key, the map plus replaces it.
        json("/v1/rewrite", photoId, access, JsonObject(body))
    }

    override fun poster(photoId: UUID, request: PosterRequest): Flow<PosterBlock> =
        stream(PosterBlock.serializer()) { access ->
            json(
                "/v1/poster", photoId, access,
                ContractJson.json.encodeToJsonElement(PosterRequest.serializer(), request).jsonObject,
            )
        }

    /**
     * Dictation: the WAV goes as the raw request body with a
     * `Content-Type: audio/wav`, and the answer's `text` field is
     * returned. The optional phrase rides as the `context` query
     * parameter, capped at 300 code points.
     */
    override suspend fun transcribe(
        photoId: UUID,
        wav: ByteArray,
        context: String?,
    ): String = session.authorized { access ->
        requirePayload(wav.size in 44..(2_000_044))
        // Cap by code points, not UTF-16 units, so a surrogate pair is
        // never split at the boundary.
        val bias = context?.let {
            // For example, a 301-code-point context is cut to 300 code points. If it holds one
            // emoji, the substring ends at UTF-16 index 301.
            it.substring(
                0,
                it.offsetByCodePoints(0, it.codePointCount(0, it.length).coerceAtMost(300)),
            )
        }
        // The context parameter is added only when a context was given. A null context sends the
        // request unchanged.
        val request = binary("/v1/transcribe", photoId, access, wav, "audio/wav")
            .let { request ->
                bias?.let {
                    request.newBuilder().url(
                        request.url.newBuilder().addQueryParameter("context", it).build(),
                    ).build()
                } ?: request
            }
        val response = http.json(request)
        try {
            val body = ContractJson.json.parseToJsonElement(response).jsonObject
            // getValue throws when "text" is missing. A number or boolean in "text" fails
            // isString, so both cases end up as ApiError.Unexpected.
            body.getValue("text").jsonPrimitive
                .takeIf { it.isString }?.content ?: throw ApiError.Unexpected()
        } catch (error: Exception) {
            throw ApiError.Unexpected()
        }
    }

    // --- request builders ------------------------------------------

    private fun json(
        path: String,
        photoId: UUID,
        access: String,
        body: JsonObject,
    ): Request =
        http.request(path, "POST", body, access).newBuilder()
            .header("X-Photo-ID", photoId.toString()).build()

    /**
     * The request is created as a GET and then switched to POST by setting the raw byte body with
     * the given media type.
     */
    private fun binary(
        path: String,
        photoId: UUID,
        access: String,
        bytes: ByteArray,
        contentType: String,
    ): Request = http.request(path, access = access).newBuilder()
        .header("X-Photo-ID", photoId.toString())
        .post(bytes.toRequestBody(contentType.toMediaType())).build()

    /**
     * The flow is cold. Nothing is requested until a collector subscribes, and a new request goes
     * out on each collection.
     */
    private fun <T : Any> stream(
        serializer: DeserializationStrategy<T>,
        request: (String) -> Request,
    ): Flow<T> = flow {
        // Collection happens inside authorized, so the access token stays in scope for as long as
        // lines are being read and emitted.
        session.authorized { access ->
            http.lines(request(access)).let { lines ->
                JsonLines.stream(serializer, lines).collect { emit(it) }
            }
        }
    }

    /** Rejects an invalid payload as a bad request before it is sent. */
    private fun requirePayload(valid: Boolean) {
        // Invalid payloads use the same error type as a server-side bad request, so callers can
        // treat both cases the same way.
        if (!valid) throw ApiError.Server(ApiError.Code.BAD_REQUEST)
    }

    private fun <T> decode(serializer: DeserializationStrategy<T>, text: String): T =
        try {
            ContractJson.json.decodeFromString(serializer, text)
        } catch (error: CancellationException) {
            // Cancellation is rethrown first so that coroutine cancellation is never turned into
            // ApiError.Unexpected.
            throw error
        } catch (error: Exception) {
            throw ApiError.Unexpected()
        }
}
