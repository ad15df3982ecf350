/*
 * One-argument callback replaying a fixed message's text, with only the source supplied per call.
 */
package com.aldavia.app.speaking

import com.aldavia.persistence.TalkMessage

class ReplayTextSource(
    private val conversation: TalkConversation,
    private val message: TalkMessage
) : (Any) -> Unit {
    override fun invoke(source: Any) {
        conversation.replay(message.text, source)
    }
}
