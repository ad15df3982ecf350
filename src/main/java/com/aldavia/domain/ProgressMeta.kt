/*
 * Holds progress bookkeeping as an immutable, serializable record of two flags, string sets and
 * string maps.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each as optional and fills absent keys with
 * false or empty collections.
 */
@Serializable
data class ProgressMeta(
    val migrated: Boolean = false,
    val milestonesInitialized: Boolean = false,
    val accurateWords: Set<String> = emptySet(),
    val masteredDates: Map<String, String> = emptyMap(),
    val acknowledgedMakeups: Set<String> = emptySet(),
    val milestones: Map<String, String> = emptyMap(),
    val acknowledgedMilestones: Set<String> = emptySet(),
    val generatedSummaries: Set<String> = emptySet(),
    val shownSummaries: Set<String> = emptySet(),
)
