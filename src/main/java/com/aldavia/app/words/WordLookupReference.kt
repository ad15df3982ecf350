/*
 * Suspend function wrapper that looks up a word's gloss through the SpeakApi that receiver()
 * returns.
 */
package com.aldavia.app.words

import com.aldavia.domain.WordGloss
import com.aldavia.network.SpeakApi

internal fun interface WordLookupReference : suspend (String) -> WordGloss {
    fun receiver(): SpeakApi
    override suspend operator fun invoke(word: String): WordGloss = receiver().lookup(word)
}
