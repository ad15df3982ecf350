package com.aldavia.app.speaking

import com.aldavia.media.PronunciationAssessor

/**
 * Holds a Speaking Talk page's [TalkConversation] together with its
 * [PronunciationAssessor], so both are released in [close].
 */
class TalkPageSession(
    val conversation: TalkConversation,
    private val assessor: PronunciationAssessor,
) {
    /**
     * A throw from conversation.close() skips assessor.release(), since neither call is guarded.
     */
    fun close() {
        conversation.close()
        assessor.release()
    }
}
