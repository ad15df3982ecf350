package com.aldavia.domain

/** Marks each word of a sentence as mastered when the stems of all its words occur in what was said. */
object MineWords {
    fun mark(
        sentence: String,
        said: String
    ): List<MarkedWord> {
        // Stems are compared, so other inflections of a spoken word still match.
        val mastered = Utterance.words(said).map(Utterance::stem).toSet()
        return sentence.split(' ').filter(String::isNotEmpty).map { surface ->
            val root = Utterance.words(surface)
            val core = surface.trim { it.isPunctuation() }
            MarkedWord(
                surface,
                core,
                root.isNotEmpty() && root.all { Utterance.stem(it) in mastered }
            )
        }
    }
}
