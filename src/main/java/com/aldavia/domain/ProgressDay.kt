package com.aldavia.domain

import kotlinx.serialization.Serializable

/** Progress counters for a single day. */
@Serializable
data class ProgressDay(
    val photos: Int = 0,
    val scenes: Int = 0,
    val stars: Int = 0,
    val talk: Int = 0,
    val temporaryTalk: Int = 0,
    val spoken: Int = 0,
    val warmupGroups: Int = 0,
    val scoreSum: Long = 0,
    val scoreCount: Int = 0,
    val coachBasic: Int = 0,
    val coachDaily: Int = 0,
    val coachIelts: Int = 0,
    val longestTalk: Int = 0,
    val checkedIn: Boolean = false
) {
    /**
     * A new coach counter must be added to this sum to be counted.
     */
    val coachCount: Int get() = coachBasic + coachDaily + coachIelts
    /**
     * Counts every talk session in full and leaves out photos, unlike activityCount; e.g. 2 scenes
     * and 5 talks give 7 here but 3 there.
     */
    val practiceCount: Int get() = scenes + talk + temporaryTalk + warmupGroups
    /** Photos and scenes count fully; every five talk sessions count as one activity. */
    val activityCount: Int get() = photos + scenes + ((talk + temporaryTalk) / 5)
}
