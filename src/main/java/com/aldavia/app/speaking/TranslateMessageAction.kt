/*
 * Callback that translates one fixed message through the conversation, passing the model and
 * services along.
 */
package com.aldavia.app.speaking

import com.aldavia.app.AppServices
import com.aldavia.persistence.TalkMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class TranslateMessageAction(
    private val scope: CoroutineScope,
    private val message: TalkMessage,
    private val conversation: TalkConversation,
    private val model: SpeakingModel,
    private val services: AppServices
) : () -> Unit {
    override fun invoke() {
        // Launching lets a plain click handler start suspending work without blocking.
        scope.launch {
            conversation.translateTalkMessage(model, services, message)
        }
    }
}
