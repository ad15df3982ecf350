/*
 * Serializable per-dialog record of practice, completion and best star count.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class DialogProgress(
    val practiced: Boolean = false,
    val completed: Boolean = false,
    val bestStars: Int = 0,
)
