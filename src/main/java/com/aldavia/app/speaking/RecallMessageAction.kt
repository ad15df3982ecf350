/*
 * No-argument callback asking the given conversation to recall one fixed message by its id.
 */
package com.aldavia.app.speaking

import com.aldavia.persistence.TalkMessage

class RecallMessageAction(
    private val conversation: TalkConversation,
    private val message: TalkMessage
) : () -> Unit {
    override fun invoke() {
        conversation.recall(message.id)
    }
}
