package com.aldavia.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import com.aldavia.persistence.DiaryStore
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Diary photos decoded from [DiaryStore.photoFile], sampled down toward maxPixel on the long
 * side and kept in memory by id and size.
 */
class PhotoCache(private val diary: DiaryStore) {
    private val memory = object : LruCache<Pair<UUID, Int>, Bitmap>(48 * 1024 * 1024) {
        override fun sizeOf(key: Pair<UUID, Int>, value: Bitmap) = value.byteCount
    }

    /** Memory only, so it can be read during composition. */
    fun cached(id: UUID, maxPixel: Int): Bitmap? = memory.get(id to maxPixel)

    /** Null when the entry has no photo or the file does not decode. */
    suspend fun image(id: UUID, maxPixel: Int): Bitmap? = cached(id, maxPixel) ?: withContext(Dispatchers.IO) {
        val path = diary.photoFile(id)?.takeIf { it.isFile }?.path ?: return@withContext null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxPixel) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })
    }?.also { memory.put(id to maxPixel, it) }

    /** Drops every size of [id], e.g. after its photo was replaced or deleted. */
    fun forget(id: UUID) {
        memory.snapshot().keys.filter { it.first == id }.forEach { memory.remove(it) }
    }

    fun clear() = memory.evictAll()
}
