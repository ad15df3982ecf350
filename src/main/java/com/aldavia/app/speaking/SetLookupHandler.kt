/*
 * Writes each received word into a Compose string state, replacing the previous value.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.MutableState

class SetLookupHandler(
    private val lookupState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(word: String) {
        lookupState.value = word
    }
}
