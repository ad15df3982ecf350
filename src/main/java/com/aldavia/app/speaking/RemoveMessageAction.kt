/*
 * No-argument callback asking the given conversation to remove one fixed message by its id.
 */
package com.aldavia.app.speaking

import com.aldavia.persistence.TalkMessage

class RemoveMessageAction(
    private val conversation: TalkConversation,
    private val message: TalkMessage
) : () -> Unit {
    override fun invoke() {
        conversation.remove(message.id)
    }
}
