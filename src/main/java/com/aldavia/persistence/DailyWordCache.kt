/*
 * Stores one JSON file per date in directory and runs every read, write and delete under one mutex
 * on the IO dispatcher via serialIo. get treats a missing, unreadable or mismatched file as a
 * miss, and put writes atomically and then trims the folder to the 30 newest dates.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import com.aldavia.domain.DailyWord
import java.io.File
import java.io.IOException
import java.time.DateTimeException
import java.time.LocalDate
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Кэш слов дня одного пользователя, по файлу на дату. */
class DailyWordCache(private val directory: File) {

    private val lock = Mutex()

    private fun file(date: LocalDate): File = File(directory, "$date.json")

    /**
     * Decode or validation failures and unparsable dates delete the file so it is not read again.
     * An IOException keeps the file. A stored date that differs from the requested one returns
     * null but leaves the file in place.
     */
    suspend fun get(date: LocalDate): DailyWord? = serialIo(lock) {
        val target = file(date)
        if (!target.exists()) return@serialIo null
        try {
            val word = ContractJson.json.decodeFromString<DailyWord>(target.readText()).validate()
            if (word.date == date.toString()) word else null
        } catch (_: IllegalArgumentException) {
            target.delete(); null  // битый кэш удаляется
        } catch (_: DateTimeException) {
            target.delete(); null
        } catch (_: IOException) {
            null
        }
    }

    suspend fun put(value: DailyWord): Unit = serialIo(lock) {
        value.validate()
        check(directory.isDirectory || directory.mkdirs())
        val date = LocalDate.parse(value.date)
        // Names sort newest first, so with 31 .json files only the oldest is deleted. The
        // temporary file has the extension tmp and is not counted.
        writeAtomically(file(date), ContractJson.json.encodeToString(value).encodeToByteArray())
        // подрезка: только 30 последних дат (ISO сортируется лексикографически)
        directory.listFiles().orEmpty()
            .filter { it.extension == "json" }
            .sortedByDescending { it.name }
            .drop(30)
            .forEach { check(it.delete()) }
    }

    suspend fun remove(date: LocalDate) = serialIo(lock) {
        val target = file(date)
        if (target.exists()) check(target.delete())
    }
}
