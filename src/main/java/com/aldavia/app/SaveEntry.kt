package com.aldavia.app

import com.aldavia.domain.DiaryEntry
import java.time.ZoneId

internal suspend fun AppServices.saveEntry(entry: DiaryEntry, photoJpeg: ByteArray?) {
    // Daily photo progress is only counted the first time an entry is saved.
    val isNewPhotoEntry = entry.id !in savedPhotoIds
    diary.save(entry, photoJpeg)
    // Recorded only after the save returns, so a failed save still counts on retry.
    savedPhotoIds.add(entry.id)
    // The day uses Asia/Shanghai, not the device zone.
    if (isNewPhotoEntry) progressStore?.photo(entry.createdAt.atZone(ZoneId.of("Asia/Shanghai")).toLocalDate())
    updateVocabularyProgress()
    if (photoJpeg != null) photos.forget(entry.id)
    rememberFirstPhoto()
}
