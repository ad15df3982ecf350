package com.aldavia.app.speaking

import com.aldavia.app.AppServices

/** 진행 중인 대화 음성과 TTS, 클립 재생을 멈춘다. */
suspend fun stopTalkPlayback(conversation: TalkConversation, services: AppServices) {
    conversation.interrupt()
    services.stopSpeech()
    // Clips stop only when present; a null clips service is skipped.
    services.clips?.stop()
}
