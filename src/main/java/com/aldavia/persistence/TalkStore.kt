/*
 * Persists one account's talk history as one JSON file per message, plus an index file and a
 * settings file, and mirrors it in a StateFlow. Every public call passes the shared Mutex to
 * serialIo and starts with ensureLoaded, which reads disk on first use and refuses work after
 * close. Appends write message files first, then the index, then the flow, then delete files the
 * index no longer names.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

/** Account-local talk store with index-last atomic writes. */
class TalkStore(private val directory: File) {
    private val lock = Mutex()
    private val mutable = MutableStateFlow(TalkData())
    /**
     * Both flags are read and set only inside serialIo blocks.
     */
    private var loaded = false
    private var closed = false
    private var index = TalkIndex()

    val state: StateFlow<TalkData> = mutable.asStateFlow()

    private val indexFile: File get() = File(directory, "index.json")
    private val settingsFile: File get() = File(directory, "settings.json")
    private fun messageFile(id: String): File {
        // The UUID round trip rejects non-canonical ids, so an id can never name index.json,
        // settings.json or a path outside the directory.
        require(UUID.fromString(id).toString() == id)
        return File(directory, "$id.json")
    }

    suspend fun load(): TalkData = serialIo(lock) {
        ensureLoaded()
        mutable.value
    }

    suspend fun append(messages: List<TalkMessage>, completedTurn: Boolean, now: Long) = serialIo(lock) {
        ensureLoaded()
        require(messages.isNotEmpty() && messages.all { it.role in listOf("ai", "user") })
        val ids = messages.map { it.id }
        // This rejects ids repeated within the batch and ids already indexed, so each index entry
        // maps to exactly one file.
        require(ids.toSet().size == messages.size && messages.none { it.id in index.ids })
        directory.mkdirs()
        messages.forEach { message -> writeAtomically(messageFile(message.id), ContractJson.json.encodeToString(message).encodeToByteArray()) }
        val today = beijingDate(now)
        // Only the newest 500 ids are kept. For example, 499 existing ids plus 3 new ones drop the
        // oldest two, and pruneFiles then deletes their files.
        val nextIds = (index.ids + ids).takeLast(500)
        // The turn count restarts on a new Beijing day. For example, a stored count of 4 from
        // yesterday plus one completed turn gives 1.
        val count = (if (index.date == today) index.count else 0) + if (completedTurn) 1 else 0
        val nextIndex = TalkIndex(nextIds, today, count)
        // The index is written after the message files, so a failure in between leaves unindexed
        // files for a later prune rather than index entries without files.
        saveIndex(nextIndex)
        mutable.value = mutable.value.copy(
            messages = (mutable.value.messages + messages).takeLast(500),
            date = today,
            count = count,
        )
        pruneFiles()
    }

    suspend fun update(message: TalkMessage): TalkMessage? = patch(message.id) { message }

    /** Serialises read-modify-write updates for one message. */
    suspend fun patch(id: String, change: (TalkMessage) -> TalkMessage): TalkMessage? = serialIo(lock) {
        ensureLoaded()
        // An unknown id returns null and writes nothing.
        val current = mutable.value.messages.firstOrNull { it.id == id } ?: return@serialIo null
        val next = change(current)
        // The file name and the index entry both depend on the id, so the change must keep it.
        require(next.id == id)
        writeAtomically(messageFile(id), ContractJson.json.encodeToString(next).encodeToByteArray())
        mutable.value = mutable.value.copy(messages = mutable.value.messages.map { if (it.id == id) next else it })
        next
    }

    suspend fun remove(id: String) = serialIo(lock) {
        ensureLoaded()
        if (id !in index.ids) return@serialIo
        // The message file is deleted by pruneFiles once the index no longer lists it.
        saveIndex(index.copy(ids = index.ids - id))
        mutable.value = mutable.value.copy(messages = mutable.value.messages.filterNot { it.id == id })
        pruneFiles()
    }

    suspend fun settings(value: TalkSettings) = serialIo(lock) {
        ensureLoaded()
        directory.mkdirs()
        writeAtomically(settingsFile, ContractJson.json.encodeToString(value).encodeToByteArray())
        mutable.value = mutable.value.copy(settings = value)
    }

    suspend fun clear() = serialIo(lock) {
        ensureLoaded()
        directory.mkdirs()
        saveIndex(TalkIndex())
        // Settings survive a clear, while messages, date and count reset.
        mutable.value = TalkData(settings = mutable.value.settings)
        pruneFiles()
    }

    suspend fun close() = serialIo(lock) { closed = true }

    private fun ensureLoaded() {
        // After close, every operation, load included, throws here.
        if (closed) throw CancellationException("Account talk closed")
        if (loaded) return
        index = if (indexFile.exists()) ContractJson.json.decodeFromString<TalkIndex>(indexFile.readText()) else TalkIndex()
        val settings = if (settingsFile.exists()) {
            ContractJson.json.decodeFromString<TalkSettings>(settingsFile.readText())
        } else {
            TalkSettings()
        }
        // Each indexed id needs a readable message file; a missing one makes loading throw.
        val loadedMessages = index.ids.map { ContractJson.json.decodeFromString<TalkMessage>(messageFile(it).readText()) }
        mutable.value = TalkData(loadedMessages, settings, index.date, index.count)
        loaded = true
        pruneFiles()
    }

    private fun saveIndex(next: TalkIndex) {
        writeAtomically(indexFile, ContractJson.json.encodeToString(next).encodeToByteArray())
        // The in-memory index changes only after the write returns.
        index = next
    }

    private fun pruneFiles() {
        val valid = index.ids.map { "$it.json" }.toSet() + setOf("index.json", "settings.json")
        // When listFiles returns null, cleanup is skipped. A stray file that cannot be deleted
        // fails the whole operation.
        directory.listFiles()?.filter { it.name !in valid }?.forEach { file ->
            check(file.delete()) { "Talk cleanup failed" }
        }
    }
}

/** Calendar day in Beijing time rather than the device time zone. */
fun beijingDate(timestamp: Long): String =
    Instant.ofEpochMilli(timestamp).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString()
