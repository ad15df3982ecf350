/*
 * Keeps coach preferences in a JSON file and mirrors them in a StateFlow. Both load and update run
 * through serialIo under one shared mutex. Each reads the file at most once. update writes to disk
 * before publishing to the flow.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class CoachStore(private val file: File) {
    private val lock = Mutex()
    /**
     * Set only after a successful read, so later calls trust the in-memory value.
     */
    private var loaded = false
    private val mutable = MutableStateFlow(CoachPreferences())
    val state: StateFlow<CoachPreferences> = mutable.asStateFlow()

    private fun read() {
        if (loaded) return
        // A missing file keeps the defaults. A decode failure throws before loaded is set, so the
        // next call reads again.
        if (file.exists()) mutable.value = ContractJson.json.decodeFromString(file.readText())
        loaded = true
    }

    suspend fun load(): CoachPreferences = serialIo(lock) {
        read()
        mutable.value
    }

    suspend fun update(change: (CoachPreferences) -> CoachPreferences): CoachPreferences = serialIo(lock) {
        read()
        val next = change(mutable.value)
        file.parentFile?.mkdirs()
        writeAtomically(file, ContractJson.json.encodeToString(next).encodeToByteArray())
        // Published only after the write returns, so a failed write leaves state unchanged.
        mutable.value = next
        next
    }
}
