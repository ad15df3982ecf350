/*
 * Recognition events, coded by RecognizeEventSerializer: a scene line with optional name, or a
 * sticker.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable(with = RecognizeEventSerializer::class)
sealed interface RecognizeEvent {
    data class SceneLine(val scene: PhotoScene, val name: String?) : RecognizeEvent
    data class StickerLine(val sticker: Sticker) : RecognizeEvent
}
