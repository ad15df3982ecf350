package com.aldavia.app.speaking

import com.aldavia.app.AppServices

// Stops the conversation's playback, any speech and any playing clip.
private suspend fun stopSceneSpeech(conversation: SceneConversation, services: AppServices) {
    conversation.playback.stop()
    services.stopSpeech()
    // When clips is null, this step is skipped.
    services.clips?.stop()
}
