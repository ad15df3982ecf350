package com.aldavia.domain

/** Words bucketed by status for the list screen. */
data class WordGroup(
    val status: WordStatus,
    val words: List<WordInfo>,
) {
    /**
     * REVIEW is listed first, ahead of NEW; MASTERED comes last.
     */
    companion object {
        /** Order in which the status groups are listed. */
        val order = listOf(WordStatus.REVIEW, WordStatus.NEW, WordStatus.MASTERED)
    }
}
