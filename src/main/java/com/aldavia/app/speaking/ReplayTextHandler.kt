/*
 * Two-argument callback passing any text and source straight to the conversation's replay.
 */
package com.aldavia.app.speaking

class ReplayTextHandler(
    private val conversation: TalkConversation
) : (String, Any) -> Unit {
    override fun invoke(text: String, source: Any) {
        conversation.replay(text, source)
    }
}
