package com.aldavia.app.speaking

import androidx.compose.runtime.DisposableEffectResult

import com.aldavia.media.PronunciationAssessor

// Closes the conversation and releases the assessor when the effect is disposed.
@Suppress("unused")
internal class ConversationAndAssessorDisposable(
    private val conversation: SceneConversation,
    private val assessor: PronunciationAssessor,
) : DisposableEffectResult {
    /**
     * The conversation is closed before the assessor is released, on every disposal.
     */
    override fun dispose() { conversation.close(); assessor.release() }
}
