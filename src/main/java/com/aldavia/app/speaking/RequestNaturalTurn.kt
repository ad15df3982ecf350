package com.aldavia.app.speaking

import com.aldavia.network.NaturalResult
import com.aldavia.network.SpeakingTurnState

/**
 * With 10 history entries, indices 6 to 9 are sent; with 2, both are; an empty history sends an
 * empty list.
 */
suspend fun requestNaturalTurn(
    model: SpeakingModel,
    live: SpeakingTurnState,
    conversation: TalkConversation
): NaturalResult {
    // Only the last four history entries are sent as context
    return model.api.natural(
        live.user,
        conversation.history().takeLast(4),
        conversation.session
    )
}
