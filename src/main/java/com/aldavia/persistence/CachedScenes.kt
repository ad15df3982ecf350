/*
 * Holds a speaking catalog together with its etag, serializable as one value.
 */
package com.aldavia.persistence

import com.aldavia.domain.SpeakingCatalog
import kotlinx.serialization.Serializable

@Serializable
data class CachedScenes(
    val etag: String,
    val catalog: SpeakingCatalog,
)
