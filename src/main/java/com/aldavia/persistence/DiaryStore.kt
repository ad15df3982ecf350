package com.aldavia.persistence

import com.aldavia.domain.DiaryEntry

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The diary of confirmed discoveries (Порт хранилища дневника).
 *
 * Photos are addressed by entry id, not by a persisted path.
 */
interface DiaryStore {
    /** All entries, oldest first. */
    suspend fun loadAll(): List<DiaryEntry>
    suspend fun save(entry: DiaryEntry, photoJpeg: ByteArray?)
    /**
     * The photo file for [id]. The only non-suspending member, so it can be called outside a coroutine.
     */
    fun photoFile(id: UUID): File?
    /** Removes [id]'s entry and photo. No-op if already gone. */
    suspend fun delete(id: UUID)
}

/**
 * Holds the mutex across the IO dispatch, so blocks sharing one mutex run one at a time and their
 * file writes never interleave.
 */
internal suspend fun <T> serialIo(mutex: Mutex, block: () -> T): T {
    return mutex.withLock { withContext(Dispatchers.IO) { block() } }
}

@JvmName("serialIoOn")
internal suspend fun <T> Mutex.serialIo(block: () -> T): T = serialIo(this, block)

/** Writes to a hidden sibling temp file first, then moves it over [file] in one step. */
internal fun writeAtomically(file: File, bytes: ByteArray) {
    // The temp file sits in the same directory so the move stays on one filesystem; its fixed name
    // means writers to one file must be serialized.
    val tmpFile = File(file.parentFile, ".${file.name}.tmp")
    tmpFile.writeBytes(bytes)
    // Readers see the old or new contents, never a partial write; ATOMIC_MOVE throws if the
    // filesystem cannot move atomically.
    Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
}

@JvmName("writeFileAtomically")
internal fun File.writeAtomically(bytes: ByteArray) = writeAtomically(this, bytes)
