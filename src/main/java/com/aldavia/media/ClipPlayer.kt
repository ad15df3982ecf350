package com.aldavia.media

import android.content.Context
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/** Plays back the learner's own recordings, one at a time. */
class ClipPlayer(context: Context) {
    private val player = WordAudioPlayer(AudioFocus(context))
    private var active: Job? = null

    /** Returns when the clip has finished or was stopped; a new clip stops the previous one. */
    suspend fun play(file: File) = coroutineScope {
        stop()
        val job = launch { player.play(file) {} }
        active = job
        try {
            job.join()
        } finally {
            // A newer clip owns the player once it has replaced this job.
            if (active === job) stop()
        }
    }

    fun stop() {
        active?.cancel()
        active = null
        player.stop()
    }
}
