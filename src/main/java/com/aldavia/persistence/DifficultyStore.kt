/*
 * Keeps one DifficultyState as JSON in a single file, with load, save and close each passing the
 * same Mutex to serialIo; after close, load fails its check with IllegalStateException and save
 * throws CancellationException.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import com.aldavia.domain.DifficultyState

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Mutex

class DifficultyStore(
    private val file: File,
) {
    private val lock = Mutex()
    private var closed = false

    suspend fun load(): DifficultyState {
        return serialIo(lock) {
            check(!closed)
            if (file.exists()) {
                ContractJson.json.decodeFromString(DifficultyState.serializer(), file.readText())
            } else {
                // A missing file yields a default DifficultyState, so the first load needs no
                // earlier save.
                DifficultyState()
            }
        }
    }

    suspend fun save(state: DifficultyState) {
        serialIo(lock) {
            if (closed) throw CancellationException("Account difficulty closed")
            file.parentFile?.mkdirs()
            val bytes = ContractJson.json.encodeToString(DifficultyState.serializer(), state).encodeToByteArray()
            writeAtomically(file, bytes)
        }
    }

    suspend fun close() {
        serialIo(lock) {
            closed = true
        }
    }
}
