/*
 * Defines a closed set of route values: objects stand for destinations with no arguments, and data
 * classes carry the id, key, date or flag each one needs, so two routes are equal when their
 * values match.
 */
package com.aldavia.app

import com.aldavia.domain.PhotoScene
import java.time.LocalDate
import java.util.UUID

sealed interface ArchiveRoute {
    data object Root : ArchiveRoute
    data class Photo(val id: UUID) : ArchiveRoute
    data class Poster(val id: UUID) : ArchiveRoute
    /**
     * Talk() and Talk(false) are equal because temporary defaults to false.
     */
    data class Talk(val temporary: Boolean = false) : ArchiveRoute
    data object TalkSettings : ArchiveRoute
    data class Word(val key: String) : ArchiveRoute
    data class Scene(val scene: PhotoScene) : ArchiveRoute
    data object Progress : ArchiveRoute
    data object Profile : ArchiveRoute
    data object WeeklySummary : ArchiveRoute
    data class DailyWord(val date: LocalDate) : ArchiveRoute
    /**
     * Both fields have defaults, so Coach() is valid with no photo and autoStart false.
     */
    data class Coach(
        val photoId: UUID? = null,
        val autoStart: Boolean = false,
    ) : ArchiveRoute
    data class SpeakingScene(val id: String) : ArchiveRoute
    data class SpeakingDialog(val id: String) : ArchiveRoute
}
