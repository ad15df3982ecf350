package com.aldavia.persistence

import com.aldavia.domain.DiaryEntry
import java.io.File
import java.util.UUID

/** Порт хранилища дневника. */
interface DiaryStore {
    suspend fun loadAll(): List<DiaryEntry>
    suspend fun save(entry: DiaryEntry, photoJpeg: ByteArray)
    suspend fun delete(id: UUID)
    /**
     * The only non-suspending member, so it can be called outside a coroutine.
     */
    fun photoFile(id: UUID): File
}
