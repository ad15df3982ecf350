/*
 * Callback storing the chosen WordScore into a Compose state, so readers of that state recompose.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.domain.WordScore

class SelectWordHandler(
    private val selectedState: MutableState<WordScore>
) : (WordScore) -> Unit {
    override fun invoke(word: WordScore) {
        selectedState.value = word
    }
}
