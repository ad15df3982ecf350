/*
 * No-argument callback that triggers retry on the conversation given at construction.
 */
package com.aldavia.app.speaking

class RetryAction(
    private val conversation: TalkConversation
) : () -> Unit {
    override fun invoke() {
        conversation.retry()
    }
}
