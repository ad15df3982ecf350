package com.aldavia.app.speaking

/**
 * Bound reference to [SpeakingPlayback.stop], used by [SpeakingPlayback.playWord].
 */
internal class PlayWordPlaying(
    private val receiver: SpeakingPlayback,
) : (() -> Unit) {
    /**
     * Each call stops the playback this object was built with.
     */
    override fun invoke() {
        receiver.stop()
    }
}
