/*
 * Keeps ScenePracticeData in one JSON file, where a missing file reads as default data, and
 * applies changes as read-modify-write under one mutex. After close, load and update throw
 * CancellationException. Because close takes the same lock, it waits for any call already running.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import com.aldavia.domain.ScenePracticeData
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex

class ScenePracticeStore(private val file: File) {
    private val lock = Mutex()
    private var closed = false
    suspend fun load(): ScenePracticeData = serialIo(lock) { checkOpen(); read() }

    suspend fun update(change: (ScenePracticeData) -> ScenePracticeData): ScenePracticeData =
        serialIo(lock) {
        checkOpen()
        // If change throws, nothing is written and the file keeps its old contents.
        val updated = change(read())
        file.parentFile?.mkdirs()
        file.writeAtomically(ContractJson.json.encodeToString(ScenePracticeData.serializer(), updated).encodeToByteArray())
        updated
        }

    suspend fun close() = serialIo(lock) { closed = true }

    private fun checkOpen() { if (closed) throw CancellationException("Account practice closed") }

    private fun read() =
        if (!file.exists()) ScenePracticeData()
        else ContractJson.json.decodeFromString(ScenePracticeData.serializer(), file.readText())
}
