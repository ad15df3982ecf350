/*
 * Sticker data serialized with a custom box serializer; its id is the English text.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable data class Sticker(
    val en: String,
    val zh: String,
    @Serializable(with = BoxSerializer::class) val box: Box
) {
    val id: String get() = en
}
