/*
 * Runs AuthApi, Session and HttpAldaViaApi end to end against an in-process AldaViaServer over
 * https, with Http built from the CA file read from the app's raw resources. The store starts
 * empty, so each test signs in through signIn, which requests an SMS code and logs in with the
 * code the server exposes for that phone. Server limits are set before signing in, and failure
 * captures the exception a block throws so its code can be checked.
 */
package com.aldavia.network

import com.aldavia.domain.RecognizeEvent
import com.aldavia.server.AldaViaServer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

/** The network layer against the stand-in server, over https trusting only the shipped CA. */
class ServerContractTest {
    private val server = AldaViaServer()
    /**
     * server.start() supplies the base url the client is built against.
     */
    private val http = Http.forApi(server.start(), "0.3.0", false, File("src/main/res/raw/aldavia_ca.pem").readBytes())
    private val store = object : TokenStore {
        var saved: StoredSession? = null
        override fun read() = saved
        override fun write(session: StoredSession) { saved = session }
        override fun deviceId() = "test-device"
        override fun clear() { saved = null }
    }
    private val auth = AuthApi(http)
    private val session = Session(auth, store)
    private val api = HttpAldaViaApi(http, session)

    @After fun stop() = server.shutdown()

    private suspend fun signIn(phone: String = "13800138000") {
        auth.sms(phone)
        session.login(phone, server.smsCodeFor(phone)!!, "", "beta-1")
    }

    /**
     * fail throws AssertionError, an Error rather than an Exception, so a block that succeeds
     * escapes the catch and fails the test; the trailing throw only gives the try the type
     * Nothing.
     */
    private suspend fun failure(block: suspend () -> Unit): Exception =
        try { block(); fail("no error"); throw AssertionError() } catch (e: Exception) { e }

    @Test fun signInRefreshAndLogout() = runBlocking {
        // A malformed code is rejected as CODE_INVALID.
        val wrong = failure { auth.sms("13900139000"); session.login("13900139000", "000000x", "", "beta-1") }
        assertEquals(ApiError.Code.CODE_INVALID, (wrong as ApiError.Server).code)
        signIn()
        // The account phone comes back masked, keeping the first three and last four digits.
        assertEquals("138****8000", session.state.value.account!!.phone)
        val firstRefresh = store.saved!!.refresh
        server.expireAccessTokens()
        // With access tokens expired, me() still succeeds through a refresh, and the refresh token
        // in the store changes.
        assertEquals(session.state.value.userId, session.me().userId)
        assertNotEquals(firstRefresh, store.saved!!.refresh)
        val lastRefresh = store.saved!!.refresh
        session.logout()
        assertFalse(session.state.value.hasSession)
        // After logout the last refresh token is rejected with UNAUTHORIZED.
        assertEquals(ApiError.Code.UNAUTHORIZED, (failure { auth.refresh(lastRefresh) } as ApiError.Server).code)
    }

    @Test fun recognizeStreamsThePhotosWordsUntilTheDailyLimit() = runBlocking {
        // With a limit of one, the first recognize succeeds and the second fails with DAILY_LIMIT.
        server.dailyPhotoLimit = 1
        signIn()
        val photo = ByteArray(4096) { (it * 31).toByte() }
        val events = api.recognize(UUID.randomUUID(), photo).toList()
        assertTrue(events.first() is RecognizeEvent.SceneLine)
        val stickers = events.filterIsInstance<RecognizeEvent.StickerLine>().map { it.sticker }
        // Requires at least two stickers, each with non-blank zh and a box whose x2 exceeds x1.
        assertTrue(stickers.size >= 2 && stickers.all { it.zh.isNotBlank() && it.box.x2 > it.box.x1 })
        val limit = failure { api.recognize(UUID.randomUUID(), photo).toList() } as ApiError.Server
        assertEquals(ApiError.Code.DAILY_LIMIT, limit.code)
        // userMessage is given the account's dailyPhotoLimit from me(), and the expected text
        // carries that count of 1.
        assertEquals("今天的 1 张已经用完了，明天 0 点恢复", limit.userMessage(dailyPhotoLimit = session.me().dailyPhotoLimit))
    }

    @Test fun replyStreamsATurnThenTheSpeakingLimit() = runBlocking {
        // A budget of 50 characters lets the first turn through but not the second.
        server.speakDailyChars = 50
        signIn()
        val talk = SpeakSession(SpeakBoard.TALK)
        val turn = api.reply(ReplyRequest(mode = "talk", userText = "i bought a mango today"), talk).toList()
        assertTrue((turn.single { it is ReplyEvent.Reply } as ReplyEvent.Reply).en.contains("mango"))
        assertEquals(NaturalResult(true, "i bought a mango today", "I bought a mango today."),
            (turn.single { it is ReplyEvent.Natural } as ReplyEvent.Natural).result)
        assertEquals(ReplyEvent.End, turn.last())
        val spent = api.reply(ReplyRequest(mode = "talk", userText = "and some bread"), talk).toList()
        // A spent budget arrives as a daily_limit Error event in the speak scope followed by End,
        // not as a thrown failure; retryAfter is read from the event because its value is not
        // fixed.
        assertEquals(listOf(ReplyEvent.Error("daily_limit", "speak", (spent.first() as ReplyEvent.Error).retryAfter), ReplyEvent.End), spent)
    }
}
