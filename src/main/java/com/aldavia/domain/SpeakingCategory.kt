/*
 * Serializable category record pairing an id with a display name.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class SpeakingCategory(val id: String, val name: String)
