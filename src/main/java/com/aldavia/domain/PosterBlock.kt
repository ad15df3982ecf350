/*
 * Models one poster section as a closed set of variants; PosterBlockSerializer picks a variant
 * from the JSON tag "k".
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

/**
 * 海报的一个段落。
 */
@Serializable(with = PosterBlockSerializer::class)
sealed interface PosterBlock {
    data class Title(val title: Poster.Title) : PosterBlock
    /**
     * Phrases and Patterns hold the same Pair item type and differ only by tag.
     */
    data class Phrases(val items: List<Pair>) : PosterBlock
    data class Vocab(val items: List<Poster.VocabItem>) : PosterBlock
    data class Patterns(val items: List<Pair>) : PosterBlock
    data class Speak(val items: List<Poster.SpeakPrompt>) : PosterBlock
}
