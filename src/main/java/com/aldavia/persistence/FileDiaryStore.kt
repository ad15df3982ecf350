/*
 * Keeps diary entries on disk, one directory per entry id under root holding entry.json and
 * optionally photo.jpg. Loads, saves and deletes go through io, which hands a single Mutex to
 * serialIo; photoFile skips it.
 */
package com.aldavia.persistence

import com.aldavia.domain.ContractJson
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.uuidString

import java.io.File
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

/** `<id>/entry.json` + `<id>/photo.jpg` under [root]. */
class FileDiaryStore(val root: File) : DiaryStore {

    override suspend fun loadAll(): List<DiaryEntry> = io {
        val dirs = root.listFiles { f -> f.isDirectory } ?: return@io emptyList()
        // An entry that fails to read or decode is dropped rather than failing the whole diary.
        dirs.mapNotNull { dir ->
            runCatching { ContractJson.json.decodeFromString(DiaryEntry.serializer(), File(dir, "entry.json").readText()) }.getOrNull()
        }.sortedBy { it.createdAt }
    }

    override suspend fun save(entry: DiaryEntry, photoJpeg: ByteArray?) {
        io {
            val home = dirOf(entry.id)
            home.mkdirs()
            // The photo is written before entry.json, so entry.json is only rewritten once the
            // photo write has returned; a null photo leaves any earlier photo.jpg untouched.
            if (photoJpeg != null) writeAtomically(File(home, "photo.jpg"), photoJpeg)
            val bytes = ContractJson.encodeSorted(DiaryEntry.serializer(), entry).encodeToByteArray()
            writeAtomically(File(home, "entry.json"), bytes)
        }
    }

    /**
     * Never null here: the path is returned whether or not photo.jpg exists.
     */
    override fun photoFile(id: UUID): File? = File(dirOf(id), "photo.jpg")

    override suspend fun delete(id: UUID) {
        io { dirOf(id).deleteRecursively() }
    }

    private fun dirOf(id: UUID) = File(root, id.uuidString)

    private val lock = Mutex()

    private suspend fun <T> io(block: () -> T): T = serialIo(lock, block)
}
