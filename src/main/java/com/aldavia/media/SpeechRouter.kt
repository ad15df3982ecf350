/*
 * Every speak variant funnels into speakAtSpeed, which opens a PlaybackFocus request with stop as
 * its callback, claims a new generation number, picks a route, and hands the text to one
 * synthesizer. The generation counter, the current synthesizer and the focus request are shared
 * with stop(), which invalidates any in-flight call by advancing the generation. The accents the
 * system voice supports are cached after the first positive check, so the system is queried again
 * only for accents it has not yet confirmed.
 */
package com.aldavia.media

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech

import com.aldavia.domain.Accent

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Routes each utterance to the system voice when it supports the accent, otherwise to the
 * optional cloud synthesizer. Owns playback focus, supersession and the active synthesizer.
 */
class SpeechRouter(
    private val system: SystemSpeechSynthesizer,
    private val cloud: SpeechSynthesizer? = null,
) : SpeechSynthesizer {

    /**
     * MISSING means there is neither a system voice nor a cloud synthesizer, and the caller learns
     * of it only through onMissing.
     */
    enum class Route { SYSTEM, CLOUD, MISSING }

    private val systemVoices = mutableSetOf<Accent>()

    private val speaking = MutableStateFlow(false)
    val isSpeaking: StateFlow<Boolean> = speaking
    /**
     * Advanced by each speakAtSpeed call and by stop(), so an in-flight call can tell that it has
     * been superseded.
     */
    private var generation = 0L
    /**
     * The synthesizer that was last given an utterance, so that stop() can halt whichever engine
     * is playing.
     */
    private var current: SpeechSynthesizer? = null
    private var request: com.aldavia.media.PlaybackFocus.Request? = null

    override suspend fun speak(text: String, accent: Accent) =
        speak(text, accent, null)

    suspend fun speak(text: String, accent: Accent, source: Any?, onMissing: () -> Unit = {}) = speakAtSpeed(text, accent, source, 1f, onMissing)

    /**
     * Only the system path applies this speed, because the cloud synthesizer is called without a
     * rate.
     */
    suspend fun speakSlow(text: String, accent: Accent, source: Any? = null, onMissing: () -> Unit = {}) = speakAtSpeed(text, accent, source, SLOW_SPEED, onMissing)

    private suspend fun speakAtSpeed(text: String, accent: Accent, source: Any?, speed: Float, onMissing: () -> Unit) {
        val activeRequest = com.aldavia.media.PlaybackFocus.begin(text, source, ::stop)
        request = activeRequest
        // For example, if generation is 4, this call owns 5, and a stop() or newer call during the
        // suspension sets 6, so the checks below return early.
        val myGeneration = generation + 1
        generation = myGeneration
        speaking.value = true
        try {
            val chosen = route(accent)
            // route can suspend in system.supports, so a stop() or a newer call may arrive
            // meanwhile.
            if (myGeneration != generation) return
            val target = when (chosen) {
                Route.SYSTEM -> system
                // decide yields CLOUD only when cloud was non-null.
                Route.CLOUD -> cloud!!
                Route.MISSING -> {
                    onMissing()
                    return
                }
            }
            if (myGeneration != generation) return
            current = target
            if (target === system) {
                system.speakAtRate(text, accent, speed)
            } else {
                target.speak(text, accent)
            }
        } finally {
            com.aldavia.media.PlaybackFocus.finish(activeRequest)
            // Clears isSpeaking only if no newer call has taken over, so a later utterance keeps
            // its flag.
            if (myGeneration == generation) speaking.value = false
        }
    }

    /** Speaks a single word through the system synthesizer's fallback path. */
    suspend fun speakWordFallback(text: String, source: Any?, slow: Boolean = false) {
        // Unlike speakAtSpeed, this does not advance generation or set isSpeaking.
        val activeRequest = com.aldavia.media.PlaybackFocus.begin(text, source, ::stop)
        request = activeRequest
        current = system
        try {
            system.speakWordFallback(text, slow)
        } finally {
            com.aldavia.media.PlaybackFocus.finish(activeRequest)
        }
    }

    override fun stop() {
        com.aldavia.media.PlaybackFocus.finish(request)
        request = null
        // Makes any suspended speakAtSpeed call return at its next generation check.
        generation += 1
        speaking.value = false
        current?.stop()
    }

    fun shutdown() {
        stop()
        system.shutdown()
    }

    suspend fun route(accent: Accent): Route {
        // Only accents the system voice supports are cached; others are asked again next time.
        if (accent !in systemVoices && system.supports(accent)) systemVoices += accent
        return decide(accent in systemVoices, cloud != null)
    }

    companion object {
        const val SLOW_SPEED = 0.65f

        /** Pure decision: system voice first, then cloud, else missing. */
        fun decide(systemHasVoice: Boolean, cloudEnabled: Boolean): Route = when {
            systemHasVoice -> Route.SYSTEM
            cloudEnabled -> Route.CLOUD
            else -> Route.MISSING
        }

        /** Opens the system's voice settings. Tries TTS settings first, then the voice-data install screen. */
        fun openVoiceSettings(context: Context): Boolean {
            val intents = listOf(
                Intent("com.android.settings.TTS_SETTINGS"),
                Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA),
            )
            for (intent in intents) {
                try {
                    // NEW_TASK lets a non-Activity context start the activity.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    return true
                } catch (_: ActivityNotFoundException) {
                } catch (_: SecurityException) {
                }
            }
            return false
        }
    }
}
