/*
 * Holds a serializable diary entry that defaults to a random id, the current time and the VIEWED
 * stage, plus helpers for opening a poster and summarizing one day.
 */
package com.aldavia.domain

import java.time.Instant
import java.time.ZoneId
import java.util.UUID
import kotlinx.serialization.Serializable

@Serializable
data class DiaryEntry(
    @Serializable(UppercaseUuidSerializer::class) val id: UUID = UUID.randomUUID(),
    @Serializable(IsoInstantSerializer::class) val createdAt: Instant = Instant.now(),
    val stickers: List<Sticker> = emptyList(),
    @Serializable(PhotoStageSerializer::class) val stage: PhotoStage = PhotoStage.VIEWED,
    val poster: Poster? = null,
    val savedPoster: Boolean = false,
    val spoken: SpokenRecord? = null,
    @Serializable(PhotoSceneSerializer::class) val scene: PhotoScene? = null,
    val title: String? = null,
    @Serializable(IsoInstantSerializer::class) val heroPinnedAt: Instant? = null,
)

/**
 * True whenever a poster exists, even if the stage disallows generation.
 */
val DiaryEntry.opensPoster: Boolean
    get() = poster != null || stage.allowsGeneration

/**
 * Days compare in the given zone, so 23:30 UTC counts as the next day in UTC+1; an empty list
 * yields both flags false.
 */
fun List<DiaryEntry>.progress(on: Instant, zone: ZoneId = ZoneId.systemDefault()): DayProgress {
    val day = on.atZone(zone).toLocalDate()
    val today = filter { it.createdAt.atZone(zone).toLocalDate() == day }
    return DayProgress(
        todayDone = today.isNotEmpty(),
        spoke = today.any { it.stage == PhotoStage.SPOKE }
    )
}
