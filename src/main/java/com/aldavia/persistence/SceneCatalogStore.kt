/*
 * Saves scene data in three files under one directory: the cached scene catalog as JSON, opened
 * scene ids one per line, and viewed ids as a JSON set. Every method goes through serialIo with
 * the same mutex, so one read-merge-write of a set cannot interleave with another.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.encodeToString

class SceneCatalogStore(private val directory: File) {
    private val lock = Mutex()
    private val file get() = File(directory, "Scenes.json")
    private val seen get() = File(directory, "Opened.txt")
    private val viewedFile get() = File(directory, "SpeakingViewed.json")

    suspend fun load(): CachedScenes? = serialIo(lock) {
        if (!file.exists()) return@serialIo null
        // A missing file and an undecodable file both yield null, so a corrupt cache reads the
        // same as no cache.
        runCatching { ContractJson.json.decodeFromString(CachedScenes.serializer(), file.readText()) }.getOrNull()
    }

    suspend fun save(value: CachedScenes) = serialIo(lock) {
        directory.mkdirs()
        file.writeAtomically(ContractJson.json.encodeToString(CachedScenes.serializer(), value).encodeToByteArray())
    }

    suspend fun viewed(): Set<String>? = serialIo(lock) {
        // Null means there is no readable record, which is distinct from an empty set that was
        // saved.
        if (!viewedFile.exists()) null else runCatching { ContractJson.json.decodeFromString<Set<String>>(viewedFile.readText()) }.getOrNull()
    }
    suspend fun markViewed(ids: Set<String>) = serialIo(lock) {
        // An unreadable file counts as empty, so the merge then rewrites it with only the new ids.
        val current = if (viewedFile.exists()) runCatching { ContractJson.json.decodeFromString<Set<String>>(viewedFile.readText()) }.getOrDefault(emptySet()) else emptySet()
        directory.mkdirs()
        viewedFile.writeAtomically(ContractJson.json.encodeToString<Set<String>>(current + ids).encodeToByteArray())
    }

    suspend fun opened(): Set<String> = serialIo(lock) {
        if (seen.exists()) seen.readLines().toSet() else emptySet()
    }

    suspend fun markOpened(id: String) = serialIo(lock) {
        // Ids are stored one per line, so a newline would split one id into two; a repeated id
        // collapses in the set.
        require('\n' !in id)
        val updated = (if (seen.exists()) seen.readLines().toSet() else emptySet()) + id
        directory.mkdirs()
        seen.writeAtomically(updated.joinToString("\n").encodeToByteArray())
    }
}
