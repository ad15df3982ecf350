/*
 * Holds a serializable poster that starts empty and is filled one section at a time, with each
 * PosterBlock replacing its matching field in a new copy.
 */
package com.aldavia.domain

import kotlinx.serialization.Serializable

@Serializable
data class Poster(
    val title: Title? = null,
    val vocab: List<VocabItem> = emptyList(),
    val phrases: List<Pair> = emptyList(),
    val patterns: List<Pair> = emptyList(),
    val speak: List<SpeakPrompt> = emptyList(),
) {
    @Serializable data class Title(val en: String, val zh: String, val topic: String)
    @Serializable data class VocabItem(val en: String, val zh: String, val emoji: String)
    @Serializable data class SpeakPrompt(val q: String, val hints: List<String>)

    /**
     * True only when the title is set and all four lists are non-empty, so a default Poster() is
     * incomplete.
     */
    val isComplete: Boolean
        get() = title != null && vocab.isNotEmpty() && phrases.isNotEmpty() &&
            patterns.isNotEmpty() && speak.isNotEmpty()

    /**
     * Replaces the field rather than merging into it, so applying two blocks of the same kind
     * keeps only the later items.
     */
    fun apply(block: PosterBlock): Poster = when (block) {
        is PosterBlock.Title -> copy(title = block.title)
        is PosterBlock.Vocab -> copy(vocab = block.items)
        is PosterBlock.Phrases -> copy(phrases = block.items)
        is PosterBlock.Patterns -> copy(patterns = block.items)
        is PosterBlock.Speak -> copy(speak = block.items)
    }
}
