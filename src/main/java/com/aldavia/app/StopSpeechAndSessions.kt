/*
 * Stops speech and closes every talk session before emptying the map.
 */
package com.aldavia.app

internal fun AppServices.stopSpeechAndSessions() {
    wordSpeech?.stop()
    speech.shutdown()
    talkSessions.values.forEach { it.close() }
    talkSessions.clear()
}
