package com.aldavia.domain

import java.time.Instant
import java.time.ZoneId

val DiaryEntry.opensPoster: Boolean
    get() = poster != null || stage.allowsGeneration

fun List<DiaryEntry>.progress(on: Instant, zone: ZoneId = ZoneId.systemDefault()): DayProgress {
    // Entries are dated in the same zone as the given instant, so day boundaries agree.
    val day = on.atZone(zone).toLocalDate()
    val today = filter { it.createdAt.atZone(zone).toLocalDate() == day }
    return DayProgress(
        todayDone = today.isNotEmpty(),
        spoke = today.any { it.stage == PhotoStage.SPOKE }
    )
}
