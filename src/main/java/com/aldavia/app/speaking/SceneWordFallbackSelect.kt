package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.domain.SceneWord
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WordScore

// Selects the sentence's first word score, or a whole-word score built from
// the sentence's overall result when no per-word scores exist.
internal class SceneWordFallbackSelect(
    private val sentence: SentenceScore,
    private val word: SceneWord,
    private val selected: MutableState<WordScore?>,
) : () -> Unit {
    override fun invoke() {
        // With an empty word list, the sentence's overall score is shown under the scene word's
        // English text.
        selected.value = sentence.words.firstOrNull() ?: WordScore(word.en, sentence.overall)
    }
}
