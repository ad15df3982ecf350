package com.aldavia.app.speaking

/** 대화를 시작하고 메시지를 새로 불러온다. */
suspend fun startTalkConversation(conversation: TalkConversation) {
    // Refresh runs only after start returns, and never if start throws.
    conversation.start()
    conversation.refreshMessages()
}
