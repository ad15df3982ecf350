/*
 * Stores the given word score as the shared selected score, replacing any earlier selection.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.domain.WordScore

internal class SceneWordSelectedSetter(
    private val selected: MutableState<WordScore?>,
) : (WordScore) -> Unit {
    override fun invoke(score: WordScore) {
        selected.value = score
    }
}
