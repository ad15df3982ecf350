package com.aldavia.app.speaking

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException

/**
 * Asks the server for fresh word audio, sending the SHA-256 of the cached
 * file as the entity tag, and stores any returned audio in the word cache.
 */
internal suspend fun refreshWordAudio(
    file: File, playback: SpeakingPlayback, word: String, voice: String, key: String
) {
    try {
        val bytes = file.readBytes()
        // Lowercase hex, two characters per byte, giving 64 characters.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(bytes)
            .joinToString("") { "%02x".format(it) }
        val wav = playback.api.voiceWordAudio(
            word,
            voice,
            "\"$digest\""
        )
        if (wav != null) playback.wordCache.put(word, voice, wav)
    } catch (e: Exception) {
        // Forget the key so a later playback can run the check again.
        SpeakingPlayback.checkedWords.remove(key)
        // Cancellation is rethrown after the key is removed, so the coroutine still stops; other
        // errors are swallowed.
        if (e is CancellationException) throw e
    }
}
