package com.aldavia.app.speaking

import androidx.compose.runtime.State

import com.aldavia.network.NaturalResult
import com.aldavia.network.SpeakingTurnState

// Requests the natural result for the user's turn, with the last four history entries as context.
internal suspend fun fetchNaturalResult(
    model: SpeakingModel,
    conversation: SceneConversation,
    state: State<SpeakingTurnState>,
): NaturalResult = model.api.natural(
    state.value.user,
    conversation.history().takeLast(4),
    conversation.session,
)
