/*
 * Limits how many times each UUID may use each Kind of photo action, keeping the counts in a
 * Properties file when one is given and only in memory otherwise. take loads the file once on its
 * first call, then raises and saves the count, all on the IO dispatcher under one mutex so
 * concurrent calls cannot lose an increment.
 */
package com.aldavia.persistence

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PhotoAttempts(private val file: File? = null) {
    enum class Kind(val limit: Int) { RECOGNIZE(3), POSTER(4), REWRITE(10) }
    private val counts = Properties()
    private val lock = Mutex()
    private var loaded = false

    suspend fun take(id: UUID, kind: Kind): Int? = lock.withLock {
        withContext(Dispatchers.IO) {
        if (!loaded) {
            if (file != null && file.exists()) FileInputStream(file).use(counts::load)
            loaded = true
        }
        // All counts share one flat Properties map, with one key per id and kind, such as
        // "<id>.POSTER".
        val key = "$id.${kind.name}"
        val current = counts.getProperty(key, "0").toInt()
        // With POSTER's limit of 4, a stored count of 4 returns null and nothing is written.
        if (current >= kind.limit) return@withContext null
        val next = current + 1
        // Work on a copy so the in-memory counts only change once the file is written.
        val updated = Properties().also { it.putAll(counts); it.setProperty(key, next.toString()) }
        if (file != null) {
            val bytes = ByteArrayOutputStream().also { updated.store(it, null) }.toByteArray()
            file.parentFile?.mkdirs()
            file.writeAtomically(bytes)
        }
        counts.putAll(updated)
        next
        }
    }
}
