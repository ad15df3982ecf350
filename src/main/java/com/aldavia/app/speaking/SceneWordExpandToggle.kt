/*
 * Toggles the shared expanded word: sets it to this word's English text, or clears it if already
 * expanded.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState
import com.aldavia.domain.SceneWord

internal class SceneWordExpandToggle(
    private val word: SceneWord,
    private val expanded: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        expanded.value = if (expanded.value == word.en) null else word.en
    }
}
