package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.domain.WordScore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Unused helpers that call AppServices members no file declares (lookUpWord, translate, playScore);
// they stay out of the build. Lookups go through LookupCard, translation through TalkConversation.translate.

private fun CoroutineScope.lookupWordAction(
    services: AppServices,
    word: String,
) {
    launch { services.lookUpWord(word) }
}

private fun CoroutineScope.translateAction(
    services: AppServices,
    text: String,
    source: Any,
) {
    launch {
        services.translate(text, source)
    }
}

private fun CoroutineScope.scoreAction(
    services: AppServices,
    score: WordScore?,
    source: Any,
) {
    launch { services.playScore(score, source) }
}
