/*
 * Drives HttpSpeakApi through a real Http client pointed at a MockWebServer, with a Session backed
 * by an in-memory TokenStore. Responses are queued with reply and refreshOk, and takeRequest reads
 * the recorded requests back in the order they were sent, so the queue order must match the calls
 * the API makes. The first API call in each test is preceded by a token refresh, as the request
 * order in the unauthorized test shows, so every test opens with refreshOk. failure turns a thrown
 * error into a value the assertions can inspect.
 */
package com.aldavia.network

import java.util.UUID
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Speaking calls over Http against a loopback server: request shape, error mapping, refresh and streams. */
class HttpSpeakApiTest {
    /**
     * The server is started at construction so its url is known when Http is built on the next
     * line; stop closes it after each test.
     */
    private val server = MockWebServer().apply { start() }
    private val http = Http.forApi(server.url("/").toString(), "0.3.0", allowLocalHttp = true)
    /**
     * saved starts holding refresh token r0, so Session can refresh without a login, and write
     * lets the tests see the rotated token.
     */
    private val store = object : TokenStore {
        var saved: StoredSession? = StoredSession("r0", 42)
        override fun read() = saved
        override fun write(session: StoredSession) { saved = session }
        override fun deviceId() = "device"
        override fun clear() { saved = null }
    }
    private val session = Session(AuthApi(http), store)
    private val api = HttpSpeakApi(http, session)
    private val talk = SpeakSession(SpeakBoard.TALK, UUID.randomUUID().toString())
    private var tokens = 0

    @After fun stop() = server.close()

    private fun reply(code: Int, body: String = "", vararg headers: Pair<String, String>) = server.enqueue(
        MockResponse.Builder().code(code).body(body).apply { headers.forEach { setHeader(it.first, it.second) } }.build())

    /**
     * tokens is bumped before the body is built, so the first refresh returns a1 and r1 and the
     * second a2 and r2; the Authorization and store assertions rely on this numbering.
     */
    private fun refreshOk() = reply(200, """{"access_token":"a${++tokens}","refresh_token":"r$tokens","token_type":"Bearer","expires_in":3600}""")

    /**
     * A block that returns normally ends in the AssertionError, which is thrown outside
     * runCatching and so fails the test instead of being returned.
     */
    private suspend fun failure(block: suspend () -> Unit): Throwable =
        runCatching { block() }.exceptionOrNull() ?: throw AssertionError("no failure")

    @Test fun sessionCallsCarryBoardAndTalkIdAndDecodeTheAnswer() = runBlocking {
        refreshOk()
        reply(200, """{"changed":true,"bad":"i go","better":"I went"}""")
        val result = api.natural("i go", listOf(SpeakMessage("ai", "Hi")), talk)
        assertEquals(NaturalResult(true, "i go", "I went"), result)
        // Discards the refresh request so the next takeRequest is the natural call.
        server.takeRequest()
        val request = server.takeRequest()
        assertEquals("/v1/speak/natural", request.url.encodedPath)
        assertEquals("talk", request.url.queryParameter("board"))
        assertEquals(talk.talkId, request.headers["X-Talk-ID"])
        assertEquals("Bearer a1", request.headers["Authorization"])
        // The body is compared as an exact string, so field order and the absence of extra fields
        // are part of the contract.
        assertEquals("""{"text":"i go","history":[{"role":"ai","text":"Hi"}]}""", request.body!!.utf8())
        reply(200, """{"text":"hello there"}""")
        // No refresh is queued before asr, so the access token from the first refresh is reused.
        assertEquals("hello there", api.asr(byteArrayOf(1, 2), "greeting", talk))
        val asr = server.takeRequest()
        assertEquals("greeting", asr.url.queryParameter("context"))
        // The audio bytes are sent as the raw body, with the context as a query parameter.
        assertArrayEquals(byteArrayOf(1, 2), asr.body!!.toByteArray())
    }

    @Test fun serverErrorsBecomeSpeakFailuresExceptTheSessionsOwn() = runBlocking {
        refreshOk()
        reply(404, """{"error":{"code":"not_found","scope":"speak"}}""")
        // A 404 becomes a SpeakFailure carrying the code from the error body.
        assertEquals("not_found", (failure { api.dailyWord("2026-11-03") } as SpeakFailure).code)
        reply(429, """{"error":{"code":"daily_limit","scope":"speak","retry_after":30}}""")
        val limit = failure { api.translate("hi", talk) } as SpeakFailure
        assertEquals(Triple("daily_limit", "speak", 30), Triple(limit.code, limit.scope, limit.retryAfter))
        // This body has no retry_after, so retryAfter comes from the Retry-After header instead.
        reply(503, """{"error":{"code":"busy"}}""", "Retry-After" to "5")
        val busy = failure { api.hint("d1", emptyList(), 0, talk) } as SpeakFailure
        assertEquals("busy" to 5, busy.code to busy.retryAfter)
        reply(403, """{"error":{"code":"consent_required","consent_version":"beta-2"}}""")
        // consent_required is not turned into a SpeakFailure; it surfaces as ApiError.Server and
        // the same error is recorded in the session state.
        val consent = failure { api.lookup("mango") } as ApiError.Server
        assertEquals(ApiError.Code.CONSENT_REQUIRED, consent.code)
        assertEquals(consent, session.state.value.error)
    }

    @Test fun unauthorizedRefreshesOnceThenRetries() = runBlocking {
        refreshOk()
        reply(401)
        refreshOk()
        reply(200, """{"word":"mango","pos":"n.","zh":"芒果","ipa_us":"ˈmæŋɡoʊ","ipa_uk":"ˈmæŋɡəʊ"}""")
        assertEquals("芒果", api.lookup("Mango").zh)
        val paths = List(4) { server.takeRequest() }
        // The requests run refresh, lookup rejected with 401, refresh again, retried lookup, so
        // the 401 leads to one refresh followed by one retry.
        assertEquals(listOf("/v1/auth/refresh", "/v1/speak/lookup", "/v1/auth/refresh", "/v1/speak/lookup"), paths.map { it.url.encodedPath })
        // The call passed Mango and the query holds mango, so the word is sent lowercased.
        assertEquals("mango", paths[3].url.queryParameter("word"))
        assertEquals("Bearer a2", paths[3].headers["Authorization"])
        // The retry carries the second access token, and the rotated refresh token r2 is written
        // through to the store.
        assertEquals("r2", store.saved!!.refresh)
    }

    @Test fun conditionalFetchesAndStreams() = runBlocking {
        refreshOk()
        reply(200, """{"version":"1"}""", "ETag" to "\"v1\"")
        val fresh = api.scenes()
        // The ETag header is returned verbatim, quotes included.
        assertEquals("\"v1\"", fresh.etag)
        assertTrue(!fresh.notModified && fresh.body != null)
        reply(304)
        val cached = api.scenes("\"v1\"")
        // Passing the stored ETag back gives a 304 result marked notModified that still reports
        // that ETag.
        assertTrue(cached.notModified)
        assertEquals("\"v1\"", cached.etag)
        reply(304)
        // For word audio a 304 yields null rather than a result object.
        assertNull(api.voiceWordAudio("mango", "emily", "\"abc\""))
        // A delta, an error, a second delta and end are sent; the second delta is dropped because
        // only End may follow an error.
        reply(200, listOf("""{"k":"delta","t":"Hi"}""", """{"k":"error","code":"content_blocked"}""",
            """{"k":"delta","t":"x"}""", """{"k":"end"}""").joinToString("\n"))
        val events = api.reply(ReplyRequest("talk", userText = "hello"), talk).toList()
        assertEquals(listOf(ReplyEvent.Delta("Hi"), ReplyEvent.Error("content_blocked"), ReplyEvent.End), events)
        reply(429, """{"error":{"code":"daily_limit","scope":"speak"}}""")
        // The 429 surfaces as a SpeakFailure while the tts flow is collected, before any frame.
        val start = failure { api.tts("hi", "emily", 1.0, talk).toList() } as SpeakFailure
        assertEquals("daily_limit" to "speak", start.code to start.scope)
        val requests = List(6) { server.takeRequest() }
        // The six requests are refresh, scenes, conditional scenes, word audio, reply and tts, so
        // indices 2 and 3 are the two conditional fetches.
        assertEquals("\"v1\"", requests[2].headers["If-None-Match"])
        assertEquals("\"abc\"", requests[3].headers["If-None-Match"])
    }
}
