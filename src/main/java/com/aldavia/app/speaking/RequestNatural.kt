/*
 * Suspending pass-through that returns whatever NaturalResult the conversation's natural call
 * produces for one message.
 */
package com.aldavia.app.speaking

import com.aldavia.network.NaturalResult
import com.aldavia.persistence.TalkMessage

suspend fun requestNatural(conversation: TalkConversation, message: TalkMessage): NaturalResult {
    return conversation.natural(message)
}
