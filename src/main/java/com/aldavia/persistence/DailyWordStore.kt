/*
 * Keeps a user's viewed dates, favorite cards and their collection dates in index.json, and
 * mirrors the last saved value in a StateFlow. Every operation runs under one mutex on the IO
 * dispatcher and loads the file lazily on first use. Each change writes the whole record before
 * publishing it. close takes the same lock, so it waits for queued work, and any later call fails
 * in ensureLoaded.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import com.aldavia.domain.DailyWord
import com.aldavia.domain.WordKey
import java.io.File
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Единственный владелец index.json слов дня одного пользователя. После [close] все
 * методы бросают CancellationException.
 */
class DailyWordStore(private val directory: File) {

    private val lock = Mutex()
    private val mutable = MutableStateFlow(DailyWordPersonal())
    val state: StateFlow<DailyWordPersonal> = mutable.asStateFlow()
    private var loaded = false
    private var closed = false

    /**
     * The closed check comes before the loaded check, so a store that is already loaded still
     * rejects calls after close. If decoding throws, loaded stays false and the next call reads
     * the file again.
     */
    private fun ensureLoaded() {
        if (closed) throw CancellationException("Account daily words closed")
        if (loaded) return
        val file = File(directory, "index.json")
        mutable.value = if (file.exists()) {
            ContractJson.json.decodeFromString<DailyWordPersonal>(file.readText())
        } else {
            DailyWordPersonal()
        }
        loaded = true
    }

    suspend fun load(): DailyWordPersonal = serialIo(lock) {
        ensureLoaded()
        mutable.value
    }

    /**
     * The file is written before the state is updated, so observers only see values that reached
     * disk. A failed write leaves the state unchanged.
     */
    private fun save(value: DailyWordPersonal) {
        check(directory.isDirectory || directory.mkdirs())
        writeAtomically(File(directory, "index.json"), ContractJson.json.encodeToString(value).encodeToByteArray())
        mutable.value = value
    }

    suspend fun viewed(date: LocalDate) = serialIo(lock) {
        ensureLoaded()
        // Adding a date already in the set leaves the set as it is but still rewrites the file.
        save(mutable.value.copy(viewed = mutable.value.viewed + date.toString()))
    }

    /** Собирает карточку: в избранное и за ней — неподвижная дата сбора. */
    suspend fun favorite(word: DailyWord, today: LocalDate) = serialIo(lock) {
        ensureLoaded()
        word.validate()
        val key = WordKey.head(word.word)
        // The card under the key is replaced, but an existing collection date is kept: favoriting
        // the same word on a later day keeps the first day in collectedDates.
        save(
            mutable.value.copy(
                favorites = mutable.value.favorites + (key to word),
                collectedDates = mutable.value.collectedDates + (key to (mutable.value.collectedDates[key] ?: today.toString())),
            ),
        )
    }

    /**
     * Removing a key that is not present changes nothing but still rewrites index.json.
     */
    suspend fun remove(key: String) = serialIo(lock) {
        ensureLoaded()
        save(
            mutable.value.copy(
                favorites = mutable.value.favorites - key,
                collectedDates = mutable.value.collectedDates - key,
            ),
        )
    }

    /** Закрытие: ждёт очередь под замком и запрещает дальнейшие операции. */
    suspend fun close() = serialIo(lock) { closed = true }
}
