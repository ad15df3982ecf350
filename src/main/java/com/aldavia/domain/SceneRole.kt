package com.aldavia.domain

import kotlinx.serialization.Serializable

/**
 * Персонаж сцены: имя, титул, черты характера и голос.
 */
@Serializable
data class SceneRole(val name: String, val title: String, val traits: String, val voice: String)
