package com.aldavia.network

import java.util.UUID

/** One Speak practice talk on a [board], identified by a canonical UUID
 *  [talkId] that is sent as a header, with the board sent as a query value. */
data class SpeakSession(
    val board: SpeakBoard,
    val talkId: String = UUID.randomUUID().toString()
) {
    init {
        // Round-trip rejects uppercase or unpadded forms, so only lowercase 36-character UUIDs
        // reach the header.
        require(UUID.fromString(talkId).toString() == talkId)
    }

    val headers: Map<String, String> get() = mapOf("X-Talk-ID" to talkId)
    val query: Map<String, String> get() = mapOf("board" to board.wire)
}
