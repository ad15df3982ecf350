/*
 * Wraps an Android TextToSpeech engine, created on first use, so that each utterance can be
 * awaited as a suspending call. The initialization status arrives through the constructor callback
 * into a deferred that the public calls await first. Each utterance registers its continuation
 * under a fresh id in a lock-guarded map. The listener's done, error and stop callbacks all route
 * to finish, which removes the entry, resumes the caller and releases audio focus once nothing is
 * pending.
 */
package com.aldavia.media

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.aldavia.domain.Accent
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import java.util.Locale

/** 把 TTS 的异步回调桥接成 suspend。 */
class SystemSpeechSynthesizer(
    context: Context,
    private val engine: String? = null, // 指定引擎包名；null 用系统默认
) : SpeechSynthesizer {

    private val appContext: Context = context.applicationContext
    private val focus = AudioFocus(context)
    private val ready = CompletableDeferred<Boolean>() // 引擎初始化结果，由 TTS 异步回调填入

    // 延迟建立 TTS 连接（Lazy），真用到时才创建
    private val connection = lazy {
        // ready completes with true only for SUCCESS. Any other status makes each call that awaits
        // readiness return early or report nothing.
        TextToSpeech(appContext, { status -> ready.complete(status == TextToSpeech.SUCCESS) }, engine).also {
            it.setAudioAttributes(AudioFocus.attributes)
            it.setSpeechRate(RATE)
            it.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                override fun onStart(utteranceId: String) {}
                override fun onDone(utteranceId: String) = finish(utteranceId)
                @Deprecated("API 21 起用带错误码的版本", ReplaceWith("onError(utteranceId, errorCode)"))
                override fun onError(utteranceId: String) = finish(utteranceId)
                override fun onError(utteranceId: String, errorCode: Int) = finish(utteranceId)
                override fun onStop(utteranceId: String, interrupted: Boolean) = finish(utteranceId)
            })
        }
    }
    private val tts: TextToSpeech by connection

    /** 预热 TTS 引擎并等待初始化结果。 */
    suspend fun awaitReady() = tts.let { ready.await() }

    private val lock = Any()
    private val pending = HashMap<String, CancellableContinuation<Unit>>()
    internal val ids = AtomicLong()
    private var lastAccent: Accent? = null

    override suspend fun speak(text: String, accent: Accent) = speakAtRate(text, accent, 1f)

    /** 按倍速朗读，speed 乘在基础语速 [RATE] 上。 */
    suspend fun speakAtRate(text: String, accent: Accent, speed: Float) {
        if (!awaitReady()) return
        // The language is reset only when the accent changes, and lastAccent caches the last
        // accent applied.
        if (accent != lastAccent) {
            tts.language = accent.locale
            lastAccent = accent
        }
        say(text, speed)
    }

    /**
     * 单词发音兜底：优先英式，引擎不支持英式时改用系统默认音色；slow 时放慢朗读。
     */
    suspend fun speakWordFallback(text: String, slow: Boolean = false) {
        if (!awaitReady()) return
        if (supports(Accent.UK)) {
            tts.language = Accent.UK.locale
            lastAccent = Accent.UK
        } else {
            // Without UK support, the engine's default voice is selected. lastAccent is cleared so
            // that the next speakAtRate call reapplies its locale.
            val pack = tts.defaultVoice
            if (pack != null) tts.voice = pack
            lastAccent = null
        }
        say(text, if (slow) 0.65f else 1f)
    }

    private suspend fun say(text: String, speed: Float) {
        // The rate is set for each utterance. For example, a slow word speaks at 0.92 × 0.65 ≈
        // 0.6.
        tts.setSpeechRate(RATE * speed)
        val id = "u" + ids.incrementAndGet() // 每句一个唯一的 utterance id
        suspendCancellableCoroutine<Unit> { cont ->
            synchronized(lock) {
                // The continuation is registered and focus acquired before speak is called, so an
                // early callback finds its entry.
                pending[id] = cont
                focus.acquire()
            }
            // 协程被取消时，若这仍是最新一句则停止发声
            cont.invokeOnCancellation { if (id == "u" + ids.get()) tts.stop() }
            // QUEUE_FLUSH drops anything already queued. If queuing fails, finish resumes the
            // caller at once instead of leaving it suspended.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, id) != TextToSpeech.SUCCESS) {
                finish(id)
            }
        }
    }

    override fun stop() { tts.stop() }

    private fun finish(id: String) {
        val c = synchronized(lock) {
            // Focus is released only when no utterance remains pending.
            pending.remove(id).also { if (pending.isEmpty()) focus.release() }
        }
        // An unknown or repeated id yields null and is ignored. A continuation that is no longer
        // active is not resumed.
        if (c?.isActive == true) c.resume(Unit)
    }

    /** 该口音是否可用。 */
    suspend fun supports(accent: Accent): Boolean =
        awaitReady() && tts.isLanguageAvailable(accent.locale) >= TextToSpeech.LANG_AVAILABLE

    /** 逐个口音探测是否可用。未 ready 时全 false。 */
    suspend fun englishSupport(): Map<Accent, Boolean> =
        Accent.entries.associateWith { supports(it) }

    /** 已安装的 TTS 引擎，默认引擎排在最前。 */
    suspend fun engines(): List<EngineInfo> {
        if (!awaitReady()) return emptyList()
        val default = tts.defaultEngine
        // Sorting by isDefault in descending order puts the default engine first. The stable sort
        // keeps the engines' own order otherwise.
        return tts.engines.map { EngineInfo(it.name, it.label, it.name == default) }
            .sortedByDescending { it.isDefault }
    }

    /** 当前引擎上所有英文音色，按 locale、name 排序。 */
    suspend fun englishVoices(): List<VoiceInfo> {
        if (!awaitReady()) return emptyList()
        return tts.voices.orEmpty()
            .filter { it.locale.language == "en" }
            .map { VoiceInfo(it.name, it.locale.toLanguageTag(), it.isNetworkConnectionRequired,
                it.features.orEmpty().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)) }
            .sortedWith(compareBy({ it.locale }, { it.name }))
    }

    fun shutdown() {
        if (connection.isInitialized()) tts.shutdown() // lazy：没用到过就不拉起
        // Focus is released even if utterances are still pending.
        synchronized(lock) { focus.release() }
    }

    data class EngineInfo(val packageName: String, val label: String, val isDefault: Boolean)
    data class VoiceInfo(val name: String, val locale: String, val needsNetwork: Boolean, val notInstalled: Boolean)

    companion object {
        // 基础语速，略慢于正常
        const val RATE = 0.92f
    }
}

/**
 * Maps each accent to the locale used for language selection and availability checks.
 */
val Accent.locale: Locale get() = when (this) {
    Accent.US -> Locale.US
    Accent.UK -> Locale.UK
}
