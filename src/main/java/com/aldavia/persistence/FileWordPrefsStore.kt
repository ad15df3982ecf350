/*
 * Saves a set of known-word keys as JSON in a file and reads it back. Loads and saves both go
 * through io, which passes this instance's one Mutex to serialIo.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import java.io.File

/** Stores the known-word keys as plain JSON in [file]. */
class FileWordPrefsStore(val file: File) : WordPrefsStore {
    private val lock = Mutex()

    @Serializable private data class Prefs(val known: List<String>)

    override suspend fun loadKnown(): Set<String> = io {
        // A missing file means nothing was saved yet, so it loads as an empty set.
        if (!file.exists()) return@io emptySet()
        ContractJson.json.decodeFromString(Prefs.serializer(), file.readText()).known.toSet()
    }

    override suspend fun saveKnown(keys: Set<String>) { io {
        file.parentFile?.mkdirs()
        // Sorting gives the stored list a fixed order whatever the set's iteration order.
        val text = ContractJson.encodeSorted(Prefs.serializer(), Prefs(keys.sorted()), true)
        writeAtomically(file, text.encodeToByteArray())
    } }

    private suspend fun <T> io(block: () -> T): T = serialIo(lock, block)
}
