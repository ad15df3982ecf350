/*
 * Implements the speaking-practice API over Http by building OkHttp requests and mapping the
 * replies. Each method passes a request builder that takes an access string to call or lines,
 * which run it inside session.authorized and then speak. speak turns server error codes into
 * SpeakFailure, except the session codes, and turns an unexpected 404 into not_found. Requests
 * tied to a SpeakSession get its query values through url and its headers through within. JSON
 * replies are decoded with ContractJson, and streamed lines go to SpeakStreams; scenes and word
 * audio send If-None-Match and handle a 304 themselves.
 */
package com.aldavia.network

import com.aldavia.domain.ContractJson
import com.aldavia.domain.WordGloss
import com.aldavia.domain.WordQuery
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Speaking practice over [Http], every call through [Session.authorized]. Session calls carry
 * `X-Talk-ID` and `?board=`; a server error envelope surfaces as [SpeakFailure], except the codes
 * the session itself acts on (unauthorized, account_disabled, consent_required, upgrade_required).
 */
internal class HttpSpeakApi(private val http: Http, private val session: Session) : SpeakApi {

    override val cacheNamespace: String get() = "server"

    /**
     * Shape of the warrant reply. user_id may be absent and then stays null, but the other three
     * fields are required, so a reply missing one fails in decode and surfaces as
     * ApiError.Unexpected.
     */
    @Serializable
    private class WarrantBody(
        @SerialName("app_id") val appId: String,
        @SerialName("warrant_id") val warrantId: String,
        @SerialName("expire_at") val expireAt: Long,
        @SerialName("user_id") val userId: String? = null,
    )

    /**
     * Passes no SpeakSession, so the request gets no session headers or query. The refresh flag
     * goes in the JSON body, and the decoded fields are copied one for one into SpeakWarrant.
     */
    override suspend fun warrant(refresh: Boolean): SpeakWarrant =
        call(WarrantBody.serializer()) { post("/v1/speak/warrant", buildJsonObject { put("refresh", refresh) }, it) }
            .let { SpeakWarrant(it.appId, it.warrantId, it.expireAt, it.userId) }

    /**
     * Inside this method the name session is the SpeakSession parameter, which shadows the Session
     * field; lines still uses the field's authorized. The request is serialized with ContractJson
     * as the JSON body.
     */
    override fun reply(request: ReplyRequest, session: SpeakSession): Flow<ReplyEvent> =
        SpeakStreams.reply(lines { access ->
            post("/v1/speak/reply", ContractJson.json.encodeToJsonElement(ReplyRequest.serializer(), request).jsonObject, access, session)
        })

    override fun tts(text: String, voice: String, speed: Double, session: SpeakSession): Flow<TtsEvent> =
        SpeakStreams.tts(lines { access ->
            post("/v1/speak/tts", buildJsonObject { put("text", text); put("voice", voice); put("speed", speed) }, access, session)
        })

    /**
     * The lines go through strings as a JSON string array, so an empty list sends [].
     */
    override suspend fun review(dialogId: String, lines: List<String>, session: SpeakSession): SpeakReview =
        call(SpeakReview.serializer()) {
            post("/v1/speak/review", buildJsonObject { put("dialog_id", dialogId); put("lines", strings(lines)) }, it, session)
        }

    override suspend fun rephrase(text: String, context: String, meaningZh: String, session: SpeakSession): RephraseResult =
        call(RephraseResult.serializer()) {
            post("/v1/speak/rephrase", buildJsonObject { put("text", text); put("context", context); put("meaning_zh", meaningZh) }, it, session)
        }

    override suspend fun natural(text: String, history: List<SpeakMessage>, session: SpeakSession): NaturalResult =
        call(NaturalResult.serializer()) {
            post("/v1/speak/natural", buildJsonObject { put("text", text); put("history", messages(history)) }, it, session)
        }

    /**
     * Only the reply's zh string is kept. A missing key, a number or a JSON null there throws
     * ApiError.Unexpected through text.
     */
    override suspend fun translate(text: String, session: SpeakSession): String =
        text(call(JsonObject.serializer()) { post("/v1/speak/translate", buildJsonObject { put("text", text) }, it, session) }, "zh")

    override suspend fun hint(dialogId: String, history: List<SpeakMessage>, task: Int, session: SpeakSession): SpeakHint =
        call(SpeakHint.serializer()) {
            post("/v1/speak/hint", buildJsonObject { put("dialog_id", dialogId); put("history", messages(history)); put("task", task) }, it, session)
        }

    override suspend fun talkHint(mode: String, history: List<SpeakMessage>, session: SpeakSession): SpeakHint =
        call(SpeakHint.serializer()) {
            post("/v1/speak/talk-hint", buildJsonObject { put("mode", mode); put("history", messages(history)) }, it, session)
        }

    /** The WAV goes as the raw body; [context] rides as a query value when given. */
    override suspend fun asr(wav: ByteArray, context: String?, session: SpeakSession): String =
        text(call(JsonObject.serializer()) { access ->
            val request = http.request(url("/v1/speak/asr", session, "context" to context), access = access)
            // newBuilder().post replaces whatever method and body http.request set with a POST of
            // the raw WAV bytes typed audio/wav. The session headers already added by within stay
            // on the request.
            within(request, session).newBuilder().post(wav.toRequestBody("audio/wav".toMediaType())).build()
        }, "text")

    /**
     * Passes no session, so the date is the only query value.
     */
    override suspend fun dailyWord(date: String): JsonObject =
        call(JsonObject.serializer()) { http.request(url("/v1/speak/daily-word", null, "date" to date), access = it) }

    /** A 304 keeps the cached catalogue; a fresh one must come with an ETag. */
    override suspend fun scenes(etag: String?): SceneCatalog = speak {
        // Bypasses call because the status code is needed. fetchResponse is called with
        // conditional = true and the 4 MiB CATALOG_BYTES cap instead of going through http.json.
        session.authorized { access ->
            val request = http.request("/v1/speak/scenes", access = access).newBuilder()
                .apply { if (etag != null) header("If-None-Match", etag) }.build()
            val response = Http.fetchResponse(http.client, request, conditional = true, maxBodyBytes = CATALOG_BYTES)
            // On a 304 the catalogue has no body and keeps the server's ETag, or the sent one if
            // none comes back (empty if both are null). Any other status needs an ETag, else
            // ApiError.Unexpected, and its body is decoded as a plain JsonElement.
            if (response.status == 304) SceneCatalog(response.etag ?: etag.orEmpty(), null, notModified = true)
            else SceneCatalog(response.etag ?: throw ApiError.Unexpected(), decode(JsonElement.serializer(), response.body))
        }
    }

    /**
     * The word is passed through WordQuery.normalize before it becomes the query value, and no
     * session is sent.
     */
    override suspend fun lookup(word: String): WordGloss =
        call(WordGloss.serializer()) { http.request(url("/v1/speak/lookup", null, "word" to WordQuery.normalize(word)), access = it) }

    /** Null when the server answers 304 to the cached file's [etag]. */
    override suspend fun voiceWordAudio(word: String, voice: String, etag: String?): ByteArray? = speak {
        // Like scenes, this skips call. If-None-Match is added only when an etag is cached, and
        // conditionalAudio gets the finished request.
        session.authorized { access ->
            val request = http.request(url("/v1/speak/word-audio", null, "word" to WordQuery.normalize(word), "voice" to voice), access = access)
            http.conditionalAudio(request.newBuilder().apply { if (etag != null) header("If-None-Match", etag) }.build())
        }
    }

    // --- request building ------------------------------------------

    private fun url(path: String, session: SpeakSession?, vararg query: kotlin.Pair<String, String?>): String {
        // The !! throws if resolve gives null for the path.
        val url = http.base.resolve(path)!!.newBuilder()
        // Session query values are added first, then the call's own pairs; a pair with a null
        // value is dropped. Example: with a session query of board=b1 and a null context,
        // /v1/speak/asr becomes /v1/speak/asr?board=b1.
        session?.query?.forEach { (name, value) -> url.addQueryParameter(name, value) }
        query.forEach { (name, value) -> if (value != null) url.addQueryParameter(name, value) }
        return url.build().toString()
    }

    /**
     * Request.Builder.header replaces any earlier value with the same name, so session headers
     * override those set by http.request. A null session yields an unchanged copy.
     */
    private fun within(request: Request, session: SpeakSession?): Request =
        request.newBuilder().apply { session?.headers?.forEach { (name, value) -> header(name, value) } }.build()

    /**
     * The session's query values and headers are both added only when a session is given; warrant
     * sends none.
     */
    private fun post(path: String, body: JsonObject, access: String, session: SpeakSession? = null): Request =
        within(http.request(url(path, session), "POST", body, access), session)

    private fun strings(values: List<String>) = ContractJson.json.encodeToJsonElement(ListSerializer(String.serializer()), values)

    private fun messages(values: List<SpeakMessage>) =
        ContractJson.json.encodeToJsonElement(ListSerializer(SpeakMessage.serializer()), values)

    // --- responses and failures ------------------------------------

    private suspend fun <T> call(serializer: DeserializationStrategy<T>, request: (String) -> Request): T = speak {
        // authorized hands the current access string to the builder. decode runs inside it, so a
        // body that cannot be parsed also passes through speak.
        session.authorized { access -> decode(serializer, http.json(request(access))) }
    }

    /** Streams are read with raw errors, so error frames arrive as events; a failed start throws. */
    private fun lines(request: (String) -> Request): Flow<String> = flow {
        // The flow is cold, so the request is built and sent only when the returned flow is
        // collected, not when reply or tts is called. Each line is re-emitted from inside
        // authorized.
        speak { session.authorized { access -> http.lines(request(access), rawErrors = true).collect { emit(it) } } }
    }

    /**
     * inline lets block suspend when speak is called from suspend code, as in call, lines, scenes
     * and voiceWordAudio.
     */
    private inline fun <T> speak(block: () -> T): T = try {
        block()
    } catch (error: ApiError.Server) {
        // The session codes are rethrown unchanged so the session can act on them. Every other
        // server code becomes a SpeakFailure carrying its wire name, scope and retryAfter.
        throw if (error.code in SESSION_CODES) error else SpeakFailure(error.code.wire, error.scope, error.retryAfter)
    } catch (error: ApiError.Unexpected) {
        // not_found is no ApiError code, so Http reports it as an unexpected 404.
        throw if (error.httpStatus == 404) SpeakFailure("not_found", null, error.retryAfter) else error
    }

    /**
     * Example: {"text":"hi"} with key text gives hi, while {"text":5}, {"text":null} or a missing
     * key throws ApiError.Unexpected.
     */
    private fun text(body: JsonObject, key: String): String =
        (body[key] as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw ApiError.Unexpected()

    private fun <T> decode(serializer: DeserializationStrategy<T>, text: String): T =
        try {
            ContractJson.json.decodeFromString(serializer, text)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            throw ApiError.Unexpected()
        }

    /**
     * CATALOG_BYTES is 4 × 1,048,576 = 4,194,304 bytes and is used only by scenes.
     */
    private companion object {
        /** The scene catalogue outgrows the usual 64 KiB JSON cap. */
        const val CATALOG_BYTES = 4L * 1_048_576
        /**
         * Only these four codes leave speak as ApiError.Server; any other server code is wrapped.
         */
        val SESSION_CODES = setOf(
            ApiError.Code.UNAUTHORIZED, ApiError.Code.ACCOUNT_DISABLED,
            ApiError.Code.CONSENT_REQUIRED, ApiError.Code.UPGRADE_REQUIRED,
        )
    }
}
