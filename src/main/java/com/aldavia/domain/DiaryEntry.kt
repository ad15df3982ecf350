package com.aldavia.domain

import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded input take these defaults, so an entry without id or createdAt gets
 * a new random UUID and the current time.
 */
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
