/*
 * Holds a scene task's title and short text, serializable with kotlinx.serialization.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable data class SceneTask(val title: String, val short: String)
