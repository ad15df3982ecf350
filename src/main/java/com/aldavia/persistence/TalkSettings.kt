/*
 * Validates talk preferences on construction, accepting only the four listed voices and three
 * listed speeds.
 */
package com.aldavia.persistence

import kotlinx.serialization.Serializable

/** Local talk preferences. */
@Serializable
data class TalkSettings(
    val voice: String = "cherry",
    val speed: Double = 1.0,
) {
    init {
        require(voice in listOf("cherry", "emily", "david", "luca"))
        require(speed in listOf(0.8, 1.0, 1.2))
    }
}
