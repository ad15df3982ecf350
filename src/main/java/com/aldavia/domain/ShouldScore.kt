package com.aldavia.domain

object ShouldScore {
    // English words, optionally joined by straight or curly apostrophes.
    private val word = Regex("[A-Za-z]+(?:['’][A-Za-z]+)*")

    /**
     * Keeps only words from English tokens, turns curly apostrophes into straight ones, and joins
     * them with single spaces.
     */
    fun reference(text: String): String =
        Utterance.tokens(text)
            .filter { it.kind == SpokenToken.Kind.EN }
            .flatMap { word.findAll(it.text).map { m -> m.value.replace('’', '\'') }.toList() }
            .joinToString(" ")

    /** True when the English reference text has at least two words. */
    fun accepts(text: String): Boolean = word.findAll(reference(text)).count() >= 2
}
