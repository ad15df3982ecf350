package com.aldavia.network

import com.aldavia.domain.WordGloss
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonObject

/**
 * Calls taking a [SpeakSession] run within it; dailyWord, scenes, lookup and voiceWordAudio need
 * none.
 */
interface SpeakApi {
    /** Namespace used to keep cached data of different backends apart. */
    val cacheNamespace: String get() = "mock"

    /**
     * [refresh] defaults to false; pass true to request a fresh [SpeakWarrant].
     */
    suspend fun warrant(refresh: Boolean = false): SpeakWarrant

    /** Chat turn streamed as events. */
    fun reply(request: ReplyRequest, session: SpeakSession): Flow<ReplyEvent>

    suspend fun review(dialogId: String, lines: List<String>, session: SpeakSession): SpeakReview
    suspend fun rephrase(text: String, context: String, meaningZh: String, session: SpeakSession): RephraseResult
    suspend fun natural(text: String, history: List<SpeakMessage>, session: SpeakSession): NaturalResult
    suspend fun translate(text: String, session: SpeakSession): String
    suspend fun hint(dialogId: String, history: List<SpeakMessage>, task: Int, session: SpeakSession): SpeakHint

    /** Hints for a conversation round in the given [mode]. */
    suspend fun talkHint(mode: String, history: List<SpeakMessage>, session: SpeakSession): SpeakHint

    /**
     * Unlike AldaViaApi.transcribe, [context] here is required, not optional.
     */
    suspend fun asr(wav: ByteArray, context: String?, session: SpeakSession): String

    /**
     * Returns untyped JSON; [date] is passed as a plain string.
     */
    suspend fun dailyWord(date: String): JsonObject

    /** Scene catalog, conditional on [etag]. */
    suspend fun scenes(etag: String? = null): SceneCatalog

    suspend fun lookup(word: String): WordGloss

    /** Speech for [text] streamed as [TtsEvent]s. */
    fun tts(text: String, voice: String, speed: Double, session: SpeakSession): Flow<TtsEvent>

    /** Audio for a single word, conditional on [etag]; may be null. */
    suspend fun voiceWordAudio(word: String, voice: String, etag: String? = null): ByteArray?
}
