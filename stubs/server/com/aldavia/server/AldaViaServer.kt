// Stand-in for the AldaVia server: https on 127.0.0.1 serving the routes the app's network code calls, each answer computed from the request.
package com.aldavia.server

import java.io.File
import java.net.InetAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * The server for runs and tests. [start] gives its https base; [settings] are the system properties
 * that point the app at it (API bases and remote-config URL). The leaf certificate for 127.0.0.1 is
 * made at start and signed by the CA whose certificate the app ships as res/raw/aldavia_ca.
 */
class AldaViaServer(root: File = File(System.getProperty("basedir") ?: ".")) {
    /** The bytes of res/raw/aldavia_ca, the only CA the app trusts for an IP host. */
    val caCertificate: ByteArray = File(root, "src/main/res/raw/aldavia_ca.pem").readBytes()
    private val ca = HeldCertificate.decode(
        caCertificate.decodeToString() + "\n" + File(root, "stubs/server/aldavia_ca.key").readText())

    var dailyPhotoLimit = 20
    /** Characters of speaking (replies + speech) an account gets per day; speak_percent is the share left. */
    var speakDailyChars = 3000
    var accessTtlSeconds = 3600L
    var consentVersion = "beta-1"
    var notice = ""
    /** The config's oldest supported app version. */
    var minAppVersion = "0.1.0"
    /** Routes ("METHOD /path") answering 503, as a gateway does while the backend is down. */
    val unavailable: MutableSet<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    /** New accounts on these number ranges need an invite code issued by [invite]. */
    val invitePrefixes = setOf("170", "171")

    /** Analytics events and crash reports received, in arrival order. */
    val events = CopyOnWriteArrayList<JsonObject>()
    val crashes = CopyOnWriteArrayList<JsonObject>()

    private val https = MockWebServer()
    private val plain = MockWebServer()
    lateinit var base: String
        private set
    lateinit var configUrl: String
        private set

    /** System properties read by AuthRuntime and RemoteConfig. */
    val settings: Map<String, String>
        get() = mapOf("aldavia.apiBase" to base, "aldavia.overseasApiBase" to base, "aldavia.configUrl" to configUrl)

    fun start(): String {
        val leaf = HeldCertificate.Builder().commonName("127.0.0.1").addSubjectAlternativeName("127.0.0.1")
            .signedBy(ca).duration(1, TimeUnit.DAYS).build()
        https.useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, ca.certificate).build().sslSocketFactory())
        https.dispatcher = dispatcher { route(it) }
        // The remote config is fetched with platform trust, so it is served over plain http.
        plain.dispatcher = dispatcher {
            if (it.path != "/config.json") throw Fail(404, "not_found")
            json(200, j("v" to 1, "api_base" to base, "min_app_version" to minAppVersion,
                "consent_version" to consentVersion, "notice" to notice))
        }
        val loopback = InetAddress.getByName("127.0.0.1")
        https.start(loopback, 0)
        plain.start(loopback, 0)
        base = "https://127.0.0.1:${https.port}/"
        configUrl = "http://127.0.0.1:${plain.port}/config.json"
        return base
    }

    fun shutdown() {
        https.close()
        plain.close()
    }

    /** The SMS code last issued to [phone] and not yet used. */
    fun smsCodeFor(phone: String): String? = synchronized(this) { codes[phone]?.takeUnless { it.used }?.code }

    /** Issues a single-use invite code. */
    fun invite(): String = synchronized(this) { String(CharArray(8) { INVITE_CHARS[random.nextInt(INVITE_CHARS.length)] }).also { invites += it } }

    /** Makes every access token expire now, as time passing would. */
    fun expireAccessTokens() = synchronized(this) { grants.values.forEach { it.expires = Instant.now() } }

    // --- state ------------------------------------------------------

    private class Issued(val code: String, val at: Instant, var used: Boolean = false)
    private class Account(val id: Long, val phone: String, var consent: String) {
        val createdAt: OffsetDateTime = OffsetDateTime.now(CHINA).truncatedTo(ChronoUnit.SECONDS)
        var day: LocalDate = LocalDate.now(CHINA)
        var photos = 0
        var speakChars = 0
        fun today() = apply {
            if (LocalDate.now(CHINA) != day) { day = LocalDate.now(CHINA); photos = 0; speakChars = 0 }
        }
    }
    private class Grant(val account: Account, val refresh: String, val access: String, var expires: Instant)

    private val random = SecureRandom()
    private val codes = HashMap<String, Issued>()
    private val accounts = HashMap<String, Account>()
    private val grants = HashMap<String, Grant>()
    private val invites = HashSet<String>()
    private val photos = HashMap<String, Scene>()
    private val warrants = HashMap<Long, String>()
    private val seen = HashSet<String>()
    private var nextId = 1001L

    // --- plumbing ---------------------------------------------------

    internal class Fail(val status: Int, val code: String, val retryAfter: Long? = null, val consent: String? = null,
        val scope: String? = null) : Exception(code)

    internal class Req(val r: RecordedRequest) {
        val path: String = r.url.encodedPath
        val bytes: ByteArray = r.body?.toByteArray() ?: ByteArray(0)
        val json: JsonObject by lazy {
            runCatching { Json.parseToJsonElement(bytes.decodeToString()).jsonObject }.getOrNull() ?: throw Fail(400, "bad_request")
        }
        fun str(key: String): String? = (json[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        fun need(key: String): String = str(key) ?: throw Fail(400, "bad_request")
        fun q(key: String): String? = r.url.queryParameter(key)
        fun lines(key: String): List<String> =
            (json[key] as? JsonArray)?.map { (it as? JsonPrimitive)?.content ?: throw Fail(400, "bad_request") } ?: emptyList()
        fun history(key: String = "history"): List<Pair<String, String>> = (json[key] as? JsonArray)?.map {
            val m = it as? JsonObject ?: throw Fail(400, "bad_request")
            ((m["role"] as? JsonPrimitive)?.content ?: "") to ((m["text"] as? JsonPrimitive)?.content ?: "")
        } ?: emptyList()
    }

    private fun dispatcher(handle: (Req) -> MockResponse) = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse = synchronized(this@AldaViaServer) {
            try {
                handle(Req(request))
            } catch (f: Fail) {
                json(f.status, j("error" to j("code" to f.code, "retry_after" to f.retryAfter,
                    "consent_version" to f.consent, "scope" to f.scope)))
            } catch (_: RuntimeException) {
                json(400, j("error" to j("code" to "bad_request")))
            }
        }
    }

    private fun route(c: Req): MockResponse = when ("${c.r.method} ${c.path}".also { if (it in unavailable) throw Fail(503, "unavailable") }) {
        "POST /v1/auth/sms" -> sms(c)
        "POST /v1/auth/login" -> login(c)
        "POST /v1/auth/refresh" -> {
            val old = grants.remove(c.need("refresh_token")) ?: throw Fail(401, "unauthorized")
            if (accounts[old.account.phone] !== old.account) throw Fail(401, "unauthorized")
            json(200, tokens(old.account, false))
        }
        "POST /v1/auth/logout" -> { grants.remove(c.need("refresh_token")); empty() }
        "GET /v1/me" -> json(200, me(user(c)))
        "DELETE /v1/me" -> {
            val a = user(c)
            if (c.str("confirm") != "DELETE") throw Fail(400, "bad_request")
            accounts.remove(a.phone)
            grants.values.removeIf { it.account === a }
            empty()
        }
        "POST /v1/consent" -> {
            val a = user(c)
            if (c.need("version") != consentVersion) throw Fail(400, "bad_request")
            a.consent = consentVersion
            empty()
        }
        "POST /v1/recognize" -> recognize(c, user(c))
        "POST /v1/guess" -> guess(c, photo(c, user(c)))
        "POST /v1/rewrite" -> rewrite(c, photo(c, user(c)))
        "POST /v1/poster" -> poster(c, photo(c, user(c)))
        "POST /v1/transcribe" -> { photo(c, user(c)); json(200, j("text" to hear(c.bytes, c.q("context")))) }
        "GET /v1/words/audio" -> {
            user(c)
            val word = c.q("word")?.takeIf { it.matches(Regex("[a-z]+(?:['-][a-z]+)*(?: [a-z]+(?:['-][a-z]+)*)*")) }
                ?: throw Fail(400, "bad_request")
            mpeg(mp3(word, "emily", 1.0))
        }
        "POST /v1/sentences/audio" -> {
            user(c)
            val speed = (c.json["speed"] as? JsonPrimitive)?.content?.toDoubleOrNull()
            val voice = c.str("voice") ?: "emily"
            if (speed == null || speed !in listOf(0.5, 0.7, 0.8, 1.0, 1.2, 1.5) || voice !in setOf("emily", "david"))
                throw Fail(400, "bad_request")
            mpeg(mp3(c.need("text"), voice, speed))
        }
        "POST /v1/events" -> {
            user(c)
            keep(c, "batch_id") { events += (c.json["events"] as? JsonArray ?: throw Fail(400, "bad_request")).map { it.jsonObject } }
            empty()
        }
        "POST /v1/crashes" -> { user(c); keep(c, "report_id") { crashes += c.json }; empty() }
        else -> speak(c)
    }

    /** A batch or report is stored once however often it is sent. */
    private fun keep(c: Req, idKey: String, add: () -> Unit) {
        val id = c.need(idKey)
        if (seen.add("$idKey:$id")) add()
    }

    // --- account ----------------------------------------------------

    private fun phone(c: Req) = c.need("phone").takeIf { it.matches(Regex("1[3-9][0-9]{9}")) } ?: throw Fail(400, "bad_request")

    private fun sms(c: Req): MockResponse {
        val phone = phone(c)
        codes[phone]?.let {
            val wait = 60 - Duration.between(it.at, Instant.now()).seconds
            if (wait > 0) throw Fail(429, "rate_limited", wait)
        }
        codes[phone] = Issued("%06d".format(random.nextInt(1_000_000)), Instant.now())
        return empty()
    }

    private fun login(c: Req): MockResponse {
        val phone = phone(c)
        val issued = codes[phone]
        if (issued == null || issued.used || issued.code != c.str("sms_code") || issued.at.plusSeconds(300).isBefore(Instant.now()))
            throw Fail(400, "code_invalid")
        val known = accounts[phone]
        if (known == null && invitePrefixes.any(phone::startsWith)) {
            val invite = c.str("invite_code") ?: throw Fail(403, "invite_required")
            if (!invites.remove(invite)) throw Fail(403, "invite_invalid")
        }
        issued.used = true
        val account = known ?: Account(nextId++, phone, "").also { accounts[phone] = it }
        c.str("consent_version")?.let { account.consent = it }
        return json(200, tokens(account, known == null))
    }

    private fun token() = ByteArray(24).also(random::nextBytes).let { java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    private fun tokens(a: Account, newUser: Boolean): JsonObject {
        val g = Grant(a, token(), token(), Instant.now().plusSeconds(accessTtlSeconds))
        grants[g.refresh] = g
        return j("access_token" to g.access, "refresh_token" to g.refresh, "token_type" to "Bearer",
            "expires_in" to accessTtlSeconds, "new_user" to newUser)
    }

    private fun user(c: Req): Account {
        val access = c.r.headers["Authorization"]?.removePrefix("Bearer ")
        return grants.values.firstOrNull { it.access == access && it.expires.isAfter(Instant.now()) }?.account?.today()
            ?: throw Fail(401, "unauthorized")
    }

    private fun nextMidnight() = LocalDate.now(CHINA).plusDays(1).atStartOfDay(CHINA).toOffsetDateTime()
    private fun untilMidnight() = Duration.between(OffsetDateTime.now(CHINA), nextMidnight()).seconds
    /** Percent of today's speaking left, as the app reads speak_percent (0 = used up). */
    private fun Account.speakPercent() = if (speakChars >= speakDailyChars) 0 else (speakDailyChars - speakChars) * 100 / speakDailyChars

    private fun me(a: Account) = j(
        "user_id" to a.id, "phone" to a.phone.take(3) + "****" + a.phone.takeLast(4),
        "daily_photo_limit" to dailyPhotoLimit, "photos_today" to a.photos, "resets_at" to nextMidnight().toString(),
        "consent_version" to a.consent, "consent_ok" to (a.consent == consentVersion), "created_at" to a.createdAt.toString(),
        "speak_percent" to a.speakPercent(), "speak_resets_at" to nextMidnight().toInstant().toString(),
    )

    // --- photos -----------------------------------------------------

    private fun photoId(c: Req, a: Account): String {
        val id = c.r.headers["X-Photo-ID"]?.takeIf { runCatching { UUID.fromString(it) }.isSuccess } ?: throw Fail(400, "bad_request")
        if (a.consent != consentVersion) throw Fail(403, "consent_required", consent = consentVersion)
        return id
    }

    /** The photo's scene; the photo must have been recognised first. */
    private fun photo(c: Req, a: Account): Scene = photos[photoId(c, a)] ?: throw Fail(404, "photo_unknown")

    private fun recognize(c: Req, a: Account): MockResponse {
        val id = photoId(c, a)
        if (c.bytes.isEmpty()) throw Fail(400, "bad_request")
        if (a.photos >= dailyPhotoLimit) throw Fail(429, "daily_limit", untilMidnight())
        a.photos++
        val h = sha256(c.bytes).map { it.toInt() and 0xff }
        val scene = SCENES[h[0] % SCENES.size]
        photos[id] = scene
        val picked = scene.words.indices.sortedBy { h[1 + it] }.take(2 + h[6] % 3).map { scene.words[it] }
        return lines(listOf(j("scene" to scene.key, "name" to scene.zh)) + picked.mapIndexed { i, w ->
            val x = h[8 + 3 * i] * 2; val y = h[9 + 3 * i] * 2; val size = 150 + h[10 + 3 * i]
            j("en" to w.en, "zh" to w.zh, "box" to listOf(x, y, minOf(1000, x + size), minOf(1000, y + size)))
        })
    }

    private fun stickers(c: Req): List<Word> = c.lines("stickers").ifEmpty { throw Fail(400, "bad_request") }
        .map { en -> WORDS[en] ?: Word(en, en, "🏷️", "", "") }

    private fun guess(c: Req, scene: Scene): MockResponse {
        val words = stickers(c)
        val said = c.need("utterance").lowercase()
        val named = words.filter { said.contains(it.en) }
        return json(200, j("options" to listOf(
            j("zh" to "我想说我的" + (named.ifEmpty { words }).joinToString("和") { it.zh }, "confidence" to 0.5 + 0.5 * named.size / words.size,
                "why" to "你提到了 ${named.size}/${words.size} 个贴纸词"),
            j("zh" to "这是在${scene.zh}拍的${words[0].zh}", "confidence" to 0.3, "why" to "按照片里最显眼的东西猜"),
        )))
    }

    private fun rewrite(c: Req, scene: Scene): MockResponse {
        val words = stickers(c)
        c.need("utterance")
        val meaning = c.need("meaning")
        val en = words.map { it.en }.let { if (it.size < 2) it[0] else it.dropLast(1).joinToString(", ") + " and " + it.last() }
        val zh = words.map { it.zh }.let { if (it.size < 2) it[0] else it.dropLast(1).joinToString("、") + "和" + it.last() }
        val chunks = words.map { j("en" to it.en, "zh" to it.zh) }
        return lines(listOf(
            j("level" to "入门", "en" to "I've got $en here.", "zh" to "我有$zh。", "chunks" to chunks),
            j("level" to "日常地道", "en" to "Just grabbed some $en — love it!", "zh" to meaning, "chunks" to chunks),
            j("level" to "雅思 7+", "en" to "What caught my eye at the ${scene.key} was the $en.", "zh" to "在${scene.zh}最吸引我的是$zh。", "chunks" to chunks),
        ))
    }

    private fun poster(c: Req, scene: Scene): MockResponse {
        val words = stickers(c)
        val said = c.json["said"] as? JsonObject
        val w = words[0]
        return lines(listOf(
            j("k" to "title", "en" to "My ${scene.key} moment", "zh" to "我的${scene.zh}时刻", "topic" to scene.key),
            j("k" to "vocab", "items" to words.map { j("en" to it.en, "zh" to it.zh, "emoji" to it.emoji) }),
            j("k" to "phrases", "items" to words.map { j("en" to "a lovely ${it.en}", "zh" to "一个可爱的${it.zh}") }),
            j("k" to "patterns", "items" to listOfNotNull(
                j("en" to "This is my favourite ___.", "zh" to "这是我最喜欢的___。"), said?.let { j("en" to it["en"], "zh" to it["zh"]) })),
            j("k" to "speak", "items" to listOf(j("q" to "What do you like about the ${w.en}?", "hints" to listOf("I like the ${w.en} because…", w.zh)))),
        ))
    }

    // --- speaking ---------------------------------------------------

    private fun speak(c: Req): MockResponse {
        val a = user(c)
        val path = c.path.removePrefix("/v1/speak/").takeIf { it != c.path } ?: throw Fail(404, "not_found")
        if (path in setOf("reply", "tts", "asr", "review", "rephrase", "natural", "translate", "hint", "talk-hint") &&
            (c.q("board") !in setOf("scene", "talk", "coach") || c.r.headers["X-Talk-ID"] == null)) throw Fail(400, "bad_request")
        return when ("${c.r.method} $path") {
            "POST warrant" -> {
                if (c.json["refresh"]?.let { (it as? JsonPrimitive)?.booleanOrNull } == true || a.id !in warrants) warrants[a.id] = token()
                json(200, j("app_id" to "aldavia-standin", "warrant_id" to warrants[a.id], "expire_at" to Instant.now().epochSecond + 3600,
                    "user_id" to "u${a.id}"))
            }
            "POST reply" -> reply(c, a)
            "POST tts" -> tts(c, a)
            "POST asr" -> json(200, j("text" to hear(c.bytes, c.q("context"))))
            "POST review" -> {
                dialog(c.need("dialog_id"))
                val fixed = c.lines("lines").mapIndexed { i, line -> Triple(i, line, tidy(line)) }.filter { it.second != it.third }
                    .sortedByDescending { it.second.length }.map { j("index" to it.first, "better" to it.third, "why" to "句首大写、句末加标点") }
                json(200, j("best" to fixed.firstOrNull(), "others" to fixed.drop(1)))
            }
            "POST rephrase" -> {
                val text = c.need("text")
                val zh = c.str("meaning_zh")?.takeIf { it.isNotBlank() } ?: gloss(text)
                // Chinese, mixed or a lone word is unclear until a meaning is picked.
                val clear = !c.str("meaning_zh").isNullOrBlank() ||
                    text.none { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN } && Regex("[A-Za-z]+").findAll(text).count() >= 2
                json(200, j("clear" to clear, "meaning_zh" to zh, "levels" to if (!clear) emptyList() else listOf(
                    j("level" to "basic", "en" to tidy(text), "zh" to zh),
                    j("level" to "daily", "en" to "Honestly, " + lead(tidy(text)), "zh" to zh),
                    j("level" to "ielts", "en" to "To put it simply, " + lead(tidy(text)), "zh" to zh),
                ), "options" to listOf(j("zh" to zh, "why" to "按你的原句理解"))))
            }
            "POST natural" -> {
                val text = c.need("text")
                json(200, if (tidy(text) == text) j("changed" to false) else j("changed" to true, "bad" to text, "better" to tidy(text)))
            }
            "POST translate" -> json(200, j("zh" to gloss(c.need("text"))))
            "POST hint" -> {
                val (scene, _) = dialog(c.need("dialog_id"))
                hint(scene.words[((c.json["task"] as? JsonPrimitive)?.intOrNull ?: 0).mod(scene.words.size)])
            }
            "POST talk-hint" -> {
                c.need("mode")
                val heard = c.history().lastOrNull { it.first == "ai" }?.second.orEmpty().lowercase()
                hint(WORDS.values.firstOrNull { heard.contains(it.en) } ?: WORDS.values.elementAt(c.history().size % WORDS.size))
            }
            "GET daily-word" -> {
                val date = runCatching { LocalDate.parse(c.q("date")) }.getOrNull() ?: throw Fail(400, "bad_request")
                if (date.isAfter(LocalDate.now(CHINA))) throw Fail(404, "not_found", scope = "speak")
                json(200, DAILY[date.toEpochDay().mod(DAILY.size)].let { Json.parseToJsonElement(it).jsonObject }
                    .let { JsonObject(it + ("date" to JsonPrimitive(date.toString()))) })
            }
            "GET scenes" -> {
                val body = catalog().toString()
                val etag = "\"" + hex(sha256(body.toByteArray())) + "\""
                if (c.r.headers["If-None-Match"] == etag) MockResponse.Builder().code(304).build()
                else MockResponse.Builder().code(200).setHeader("Content-Type", JSON).setHeader("ETag", etag).body(body).build()
            }
            "GET lookup" -> {
                val w = WORDS[c.q("word")] ?: throw Fail(404, "not_found", scope = "speak")
                json(200, j("word" to w.en, "pos" to "n.", "zh" to w.zh, "ipa_us" to w.us, "ipa_uk" to w.uk))
            }
            "GET word-audio" -> {
                val voice = c.q("voice")?.takeIf { it in setOf("emily", "david") } ?: throw Fail(400, "bad_request")
                val audio = mp3(c.q("word")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "bad_request"), voice, 1.0)
                val etag = "\"" + hex(sha256(audio)) + "\""
                if (c.r.headers["If-None-Match"] == etag) MockResponse.Builder().code(304).build()
                else mpeg(audio, etag)
            }
            else -> throw Fail(404, "not_found")
        }
    }

    private fun hint(w: Word) = json(200, j(
        "casual" to j("en" to "Check out this ${w.en}!", "zh" to "看看这个${w.zh}！"),
        "formal" to j("en" to "Could you tell me more about the ${w.en}?", "zh" to "能多介绍一下这个${w.zh}吗？"),
    ))

    /** Charges [chars] of speaking; a spent day gives the speak daily_limit frame. */
    private fun charge(a: Account, chars: Int): JsonObject? {
        if (a.speakPercent() <= 0) return j("k" to "error", "code" to "daily_limit", "scope" to "speak", "retry_after" to untilMidnight())
        a.speakChars += chars
        return null
    }

    private fun reply(c: Req, a: Account): MockResponse {
        val history = c.history()
        if (history.size > 24 || c.need("mode") !in setOf("scene", "talk", "temp")) throw Fail(400, "bad_request")
        val said = c.str("user_text").orEmpty()
        val opening = (c.json["opening"] as? JsonPrimitive)?.booleanOrNull == true
        val dialog = c.str("dialog_id")?.let { dialog(it).second }
        val heard = said.lowercase().split(Regex("[^a-z']+")).filter { it.isNotEmpty() }
        val text = when {
            opening -> dialog?.let { (it["opening"] as JsonObject)["en"]!!.let { e -> (e as JsonPrimitive).content } }
                ?: "Hi, I'm Sam! What did you do today?"
            heard.isEmpty() -> "Sorry, I didn't catch that. Could you say it again?"
            else -> heard.firstNotNullOfOrNull { WORDS[it] }?.let { "Oh, ${article(it.en)} ${it.en}! What do you like about it?" }
                ?: "You said \"${heard.takeLast(4).joinToString(" ")}\". Can you tell me more?"
        }
        charge(a, text.length + said.length)?.let { return lines(listOf(it, j("k" to "end"))) }
        val frames = ArrayList<JsonObject>()
        text.split(" ").chunked(3).forEach { frames += j("k" to "delta", "t" to it.joinToString(" ") + " ") }
        frames += j("k" to "reply", "en" to text)
        if (!opening) {
            frames += j("k" to "signal", "v" to when { heard.size >= 6 -> 1; heard.size >= 3 -> 0; else -> -1 })
            (c.json["tasks_done"] as? JsonArray)?.map { (it as JsonPrimitive).booleanOrNull == true }?.let { done ->
                val next = done.indexOf(false).takeIf { heard.size >= 3 }
                frames += j("k" to "tasks", "done" to done.mapIndexed { i, d -> d || i == next })
            }
            frames += if (tidy(said) == said) j("k" to "natural", "changed" to false)
                else j("k" to "natural", "changed" to true, "bad" to said, "better" to tidy(said))
        }
        frames += j("k" to "quota", "percent" to a.speakPercent())
        frames += j("k" to "end")
        return lines(frames)
    }

    /** 24 kHz s16le speech stand-in: one tone per word, its pitch from the word, its length from its letters and the speed. */
    private fun tts(c: Req, a: Account): MockResponse {
        val text = c.need("text")
        val speed = (c.json["speed"] as? JsonPrimitive)?.content?.toDoubleOrNull()?.takeIf { it in 0.5..2.0 } ?: throw Fail(400, "bad_request")
        c.need("voice")
        charge(a, text.length)?.let { return lines(listOf(it, j("k" to "end"))) }
        val pcm = Buffer()
        text.split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach { word ->
            val hz = 160.0 + (word.lowercase().hashCode().mod(180))
            val n = ((0.06 * word.length + 0.08) / speed * 24_000).toInt()
            for (i in 0 until n) {
                val fade = minOf(i, n - i, 120) / 120.0
                pcm.writeShortLe((6000 * fade * Math.sin(2 * Math.PI * hz * i / 24_000)).toInt())
            }
            repeat((0.06 / speed * 24_000).toInt()) { pcm.writeShortLe(0) }
        }
        val frames = arrayListOf(j("k" to "audio", "format" to "pcm_s16le", "rate" to 24_000))
        while (!pcm.exhausted()) frames += j("k" to "pcm", "b64" to java.util.Base64.getEncoder().encodeToString(pcm.readByteArray(minOf(24_000L, pcm.size))))
        frames += j("k" to "quota", "percent" to a.speakPercent())
        frames += j("k" to "end")
        return lines(frames)
    }

    /**
     * Speech recognition stand-in: counts the voiced stretches of a 16-bit mono WAV and hears that
     * many words, taken from [context] when given, else from the word table by the audio's hash.
     */
    private fun hear(wav: ByteArray, context: String?): String {
        val data = (12 until wav.size - 8).firstOrNull { String(wav, it, 4, Charsets.US_ASCII) == "data" }?.plus(8)
        if (wav.size < 44 || String(wav, 0, 4, Charsets.US_ASCII) != "RIFF" || data == null) throw Fail(400, "bad_request")
        val rate = (wav[24].toInt() and 0xff) or ((wav[25].toInt() and 0xff) shl 8) or ((wav[26].toInt() and 0xff) shl 16)
        val frame = maxOf(1, rate / 50)
        var voiced = 0; var quiet = 3
        for (start in data until wav.size - 1 step frame * 2) {
            var sum = 0.0; var n = 0
            for (p in start until minOf(wav.size - 1, start + frame * 2) step 2) {
                val s = ((wav[p].toInt() and 0xff) or (wav[p + 1].toInt() shl 8)).toDouble(); sum += s * s; n++
            }
            if (Math.sqrt(sum / n) > 500) { if (quiet >= 3) voiced++; quiet = 0 } else quiet++
        }
        val pool = context?.split(Regex("\\s+"))?.filter { it.isNotBlank() }?.ifEmpty { null }
            ?: WORDS.keys.sortedBy { hex(sha256(wav + it.toByteArray())) }
        return List(voiced) { pool[it % pool.size] }.joinToString(" ")
    }

    private fun dialog(id: String): Pair<Scene, JsonObject> =
        SCENES.firstNotNullOfOrNull { s -> dialogsOf(s).firstOrNull { (it["id"] as JsonPrimitive).content == id }?.let { s to it } }
            ?: throw Fail(404, "not_found", scope = "speak")

    private fun dialogsOf(s: Scene): List<JsonObject> = s.words.chunked(2).mapIndexed { i, pair ->
        val (w1, w2) = pair
        j("id" to "${s.key}-${i + 1}", "name" to "${s.zh}：${w1.zh}和${w2.zh}", "group" to s.zh, "level" to if (i == 0) "basic" else "advanced",
            "minutes" to 3 + 2 * i, "published_at" to "2026-11-01",
            "role" to j("name" to "Sam", "title" to "朋友", "traits" to "友好、好奇", "voice" to "cherry"),
            "situation" to "你在${s.zh}，和朋友 Sam 聊聊${w1.zh}和${w2.zh}。",
            "tasks" to listOf(j("title" to "说出你看到的${w1.zh}", "short" to w1.zh), j("title" to "聊聊${w2.zh}", "short" to w2.zh),
                j("title" to "说说你的感受", "short" to "感受")),
            "opening" to j("en" to "Hey! Look at the ${w1.en} over there.", "zh" to "嘿！看那边的${w1.zh}。", "highlight" to listOf(w1.en)),
            "warmup" to pair.map { w -> j("cue_en" to "Name the ${w.en}",
                "casual" to j("en" to "Check out this ${w.en}!", "zh" to "看看这个${w.zh}！", "highlight" to listOf(w.en)),
                "formal" to j("en" to "Here is ${article(w.en)} ${w.en}.", "zh" to "这是一个${w.zh}。", "highlight" to listOf(w.en))) })
    }

    private fun catalog(): JsonObject = j(
        "version" to "1",
        "categories" to listOf(j("id" to "daily", "name" to "日常"), j("id" to "travel", "name" to "出行")),
        "photo_map" to JsonObject((SCENES.map { it.key to it.key } + ("other" to "home")).associate { it.first to JsonPrimitive(it.second) }),
        "scenes" to SCENES.map { s ->
            j("id" to s.key, "category" to if (s.key in setOf("travel", "airport")) "travel" else "daily", "name" to s.zh,
                "color" to "#" + hex(sha256(s.key.toByteArray())).take(6),
                "words" to s.words.map { w -> j("group" to s.zh, "en" to w.en, "zh" to w.zh, "ipa_us" to w.us, "ipa_uk" to w.uk,
                    "example_en" to "I can see ${article(w.en)} ${w.en}.", "example_zh" to "我看到一个${w.zh}。") },
                "dialogs" to dialogsOf(s))
        },
    )

    // --- content ----------------------------------------------------

    internal class Word(val en: String, val zh: String, val emoji: String, val us: String, val uk: String)
    internal class Scene(val key: String, val zh: String, val words: List<Word>)

    companion object {
        private val CHINA: ZoneId = ZoneId.of("Asia/Shanghai")
        private const val JSON = "application/json; charset=utf-8"
        /** Invite codes are 8 capital letters or digits, as the login form takes them. */
        private const val INVITE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

        private val SCENES = """
            food|美食|apple,苹果,🍎,ˈæpəl,ˈæpl;bread,面包,🍞,brɛd,bred;mango,芒果,🥭,ˈmæŋɡoʊ,ˈmæŋɡəʊ;yogurt,酸奶,🥣,ˈjoʊɡərt,ˈjɒɡət
            home|家居|sofa,沙发,🛋️,ˈsoʊfə,ˈsəʊfə;lamp,台灯,💡,læmp,læmp;pillow,枕头,🛏️,ˈpɪloʊ,ˈpɪləʊ;plant,盆栽,🪴,plænt,plɑːnt
            desk|书桌|laptop,笔记本电脑,💻,ˈlæptɑːp,ˈlæptɒp;keyboard,键盘,⌨️,ˈkiːbɔːrd,ˈkiːbɔːd;notebook,笔记本,📓,ˈnoʊtbʊk,ˈnəʊtbʊk;pencil,铅笔,✏️,ˈpɛnsəl,ˈpensl
            travel|旅行|backpack,背包,🎒,ˈbækpæk,ˈbækpæk;map,地图,🗺️,mæp,mæp;camera,相机,📷,ˈkæmərə,ˈkæmərə;ticket,车票,🎫,ˈtɪkɪt,ˈtɪkɪt
            supermarket|超市|cart,购物车,🛒,kɑːrt,kɑːt;banana,香蕉,🍌,bəˈnænə,bəˈnɑːnə;milk,牛奶,🥛,mɪlk,mɪlk;cheese,奶酪,🧀,tʃiːz,tʃiːz
            gym|健身房|dumbbell,哑铃,🏋️,ˈdʌmbɛl,ˈdʌmbel;sneakers,运动鞋,👟,ˈsniːkərz,ˈsniːkəz;bottle,水瓶,🧴,ˈbɑːtəl,ˈbɒtl;treadmill,跑步机,🏃,ˈtrɛdmɪl,ˈtredmɪl
            airport|机场|passport,护照,🛂,ˈpæspɔːrt,ˈpɑːspɔːt;suitcase,行李箱,🧳,ˈsuːtkeɪs,ˈsuːtkeɪs;plane,飞机,✈️,pleɪn,pleɪn;gate,登机口,🚪,ɡeɪt,ɡeɪt
            cafe|咖啡馆|coffee,咖啡,☕,ˈkɔːfi,ˈkɒfi;cup,杯子,🥤,kʌp,kʌp;cake,蛋糕,🍰,keɪk,keɪk;cookie,饼干,🍪,ˈkʊki,ˈkʊki
        """.trimIndent().lines().map { line ->
            val (key, zh, words) = line.split("|")
            Scene(key, zh, words.split(";").map { it.split(",").let { f -> Word(f[0], f[1], f[2], "/${f[3]}/", "/${f[4]}/") } })
        }
        private val WORDS = SCENES.flatMap { it.words }.associateBy { it.en }

        /** Lessons for the word of the day, one chosen per date. */
        private val DAILY = listOf(
            """{"word":"serene","ipa_us":"/səˈriːn/","ipa_uk":"/səˈriːn/","pos":"adj.","zh":"宁静的；安详的","tags":["IELTS","CET6"],
            "quotes":[{"en":"The lake was serene at dawn.","zh":"黎明时湖面一片宁静。","source":"Travel Notes","pub_date":"2024-05-01","title":"Morning by the Lake"}],
            "notes":["多用来形容环境或神情，比 calm 更书面。"],
            "collocations":[{"en":"a serene smile","zh":"安详的微笑"},{"en":"serene landscape","zh":"宁静的风景"},{"en":"remain serene","zh":"保持平静"}],
            "synonyms":[{"word":"calm","focus":"最常用，指没有波动","example":"Stay calm."},{"word":"peaceful","focus":"强调没有打扰","example":"A peaceful village."},
            {"word":"tranquil","focus":"更书面，常写景","example":"A tranquil garden."}]}""",
            """{"word":"resilient","ipa_us":"/rɪˈzɪliənt/","ipa_uk":"/rɪˈzɪliənt/","pos":"adj.","zh":"有韧性的；能迅速恢复的","tags":["IELTS","TOEFL"],
            "quotes":[{"en":"Children are often more resilient than we think.","zh":"孩子往往比我们想的更有韧性。","source":"Weekly Review","pub_date":"2024-03-12","title":"Growing Up"}],
            "notes":["可形容人，也可形容经济、材料等。"],
            "collocations":[{"en":"a resilient economy","zh":"有韧性的经济"},{"en":"remarkably resilient","zh":"极有韧性"},{"en":"resilient to change","zh":"能适应变化"}],
            "synonyms":[{"word":"tough","focus":"口语，强调能吃苦","example":"She is tough."},{"word":"hardy","focus":"多指能耐恶劣环境","example":"Hardy plants."},
            {"word":"adaptable","focus":"强调适应","example":"An adaptable team."}]}""",
        )

        internal fun j(vararg pairs: Pair<String, Any?>): JsonObject =
            JsonObject(pairs.filter { it.second != null }.associate { it.first to el(it.second) })

        private fun el(v: Any?): JsonElement = when (v) {
            null -> JsonNull
            is JsonElement -> v
            is String -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            is Boolean -> JsonPrimitive(v)
            is List<*> -> JsonArray(v.map(::el))
            else -> error("not JSON: $v")
        }

        private fun json(status: Int, body: JsonObject) =
            MockResponse.Builder().code(status).setHeader("Content-Type", JSON).body(body.toString()).build()

        private fun empty() = MockResponse.Builder().code(204).build()

        private fun lines(frames: List<JsonObject>) = MockResponse.Builder().code(200)
            .setHeader("Content-Type", "application/x-ndjson").body(frames.joinToString("") { "$it\n" }).build()

        private fun mpeg(bytes: ByteArray, etag: String? = null) = MockResponse.Builder().code(200)
            .setHeader("Content-Type", "audio/mpeg").apply { etag?.let { setHeader("ETag", it) } }.body(Buffer().write(bytes)).build()

        /**
         * MP3 stand-in: an ID3v2 tag naming the text and voice, then silent MPEG-1 Layer III frames
         * (128 kbit/s, 44.1 kHz, mono), as many as the text takes to say at [speed].
         */
        private fun mp3(text: String, voice: String, speed: Double): ByteArray {
            val tag = Buffer()
            for ((id, value) in listOf("TIT2" to text, "TPE1" to voice)) {
                val bytes = byteArrayOf(3) + value.toByteArray(Charsets.UTF_8)
                synchsafe(tag.writeUtf8(id), bytes.size).writeShort(0).write(bytes)
            }
            val out = synchsafe(Buffer().writeUtf8("ID3").writeByte(4).writeByte(0).writeByte(0), tag.size.toInt())
            out.writeAll(tag)
            repeat(maxOf(4, (text.length * 5 / speed).toInt())) { out.write(byteArrayOf(-1, -5, -112, -60)).write(ByteArray(413)) }
            return out.readByteArray()
        }

        private fun synchsafe(out: Buffer, size: Int) = out.apply { for (s in listOf(21, 14, 7, 0)) writeByte((size shr s) and 0x7f) }

        private fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)
        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
        private fun article(word: String) = if (word.first() in "aeiou") "an" else "a"

        /** Capital first letter, a capital I, single spaces and an end mark. */
        private fun tidy(text: String): String = text.trim().replace(Regex("\\s+"), " ")
            .replace(Regex("\\bi\\b"), "I").replaceFirstChar { it.uppercase() }
            .let { if (it.isEmpty() || it.last() in ".!?") it else "$it." }

        /** A sentence continuing after a lead-in: lower-case start, except the word I. */
        private fun lead(text: String) = if (text.startsWith("I ")) text else text.replaceFirstChar { it.lowercase() }

        /** Word-by-word gloss from the word table; words it does not know stay as they are. */
        private fun gloss(text: String): String =
            text.split(Regex("\\s+")).filter { it.isNotBlank() }.joinToString(" ") { WORDS[it.lowercase().trim { c -> !c.isLetter() }]?.zh ?: it }
    }
}
