/*
 * Serializable coach settings; CoachPreferences() gives level "basic", not British, topic 0, not
 * completed and no last photo.
 */
package com.aldavia.persistence

import kotlinx.serialization.Serializable

@Serializable
data class CoachPreferences(
    val level: String = "basic",
    val british: Boolean = false,
    val topic: Int = 0,
    val completed: Boolean = false,
    val lastPhoto: String? = null,
)
