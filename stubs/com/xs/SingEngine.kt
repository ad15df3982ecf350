// Stand-in for the SingSound pronunciation SDK (com.xs.SingEngine): scores a WAV file against its reference text from the signal's voiced frames.
package com.xs

import android.content.Context
import com.constraint.AudioTypeForEvaEnum
import com.constraint.CoreProvideTypeEnum
import com.constraint.ResultBody
import com.xs.impl.ResultListener
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs on its own worker threads: [createEngine] checks the app key and the warrant and answers
 * onReady (or onEnd with a failure code); [startWithPCM] reads the WAV, scores it against the
 * start request's refText and answers onResult then onEnd(0), or onEnd with a failure code alone.
 */
class SingEngine private constructor(context: Context) {
    private val context = context.applicationContext
    @Volatile private var listener: ResultListener? = null
    @Volatile private var live = true
    private var sampleRate = 16_000
    private var sampleBytes = 2
    private var channels = 1
    private var audioType = AudioTypeForEvaEnum.WAV
    private var warrantId = ""
    private var expireAt = 0L
    private var config = JSONObject()
    private var start = JSONObject()

    fun switchLog(console: Boolean, file: Boolean) = com.xs.utils.LocalLog.switchLog(console, file)
    /**
     * setLogEnable through setServerType have empty bodies in this stub, so none of these settings
     * changes capture or scoring here, whereas the SDK applies them to its engine.
     */
    fun setLogEnable(enable: Int) {}
    fun setSaveAudio(save: Int) {}
    fun setEnableRetry(retry: Int) {}
    fun setLogLevel(level: Int) {}
    fun setEnableContonative(enable: Int) {}
    fun setVadEnable(enable: Int) {}
    fun setInitEngineByNetError(init: Boolean) {}
    fun setOpenVad(open: Boolean, resource: String?) {}
    fun disableVolume() {}
    fun setConnectTimeout(timeout: Int) {}
    fun setServerTimeout(timeout: Int) {}
    fun setServerType(type: CoreProvideTypeEnum) {}

    fun setSampleRate(rate: Int) { sampleRate = rate }
    fun setSampleBytes(bytes: Int) { sampleBytes = bytes }
    fun setChannel(count: Int) { channels = count }
    fun setAudioTypeForEva(type: AudioTypeForEvaEnum) { audioType = type }

    fun setAuthInfo(warrantId: String, expireAt: Long) {
        this.warrantId = warrantId
        this.expireAt = expireAt
    }

    fun setListener(listener: ResultListener) { this.listener = listener }

    fun buildInitJson(appKey: String, secretKey: String): JSONObject = JSONObject()
        .put("appKey", appKey)
        .put("secretKey", secretKey)
        .put("prof", JSONObject().put("enable", 1))

    fun setNewCfg(config: JSONObject) { this.config = config }

    fun createEngine() {
        val code = when {
            config.optString("appKey").isBlank() -> NO_APP_KEY
            warrantId.isBlank() || expireAt <= System.currentTimeMillis() / 1000 -> WARRANT_INVALID
            else -> 0
        }
        deliver { if (code == 0) it.onReady() else it.onEnd(ResultBody(code, "engine not created")) }
    }

    fun buildStartJson(userId: String?, request: JSONObject): JSONObject = JSONObject()
        .put("app", JSONObject().put("userId", userId ?: ""))
        .put("request", request)

    fun setStartCfg(config: JSONObject) { start = config }

    fun startWithPCM(path: String) {
        val request = start.optJSONObject("request") ?: JSONObject()
        deliver { listener ->
            val samples = readSamples(File(path))
            val words = WORD.findAll(request.optString("refText")).map { it.value.lowercase() }.toList()
            when {
                samples == null -> listener.onEnd(ResultBody(AUDIO_INVALID, "unreadable audio"))
                words.isEmpty() -> listener.onEnd(ResultBody(REF_INVALID, "no words to score"))
                else -> {
                    // Nothing is recognised here. Scores depend only on which 20 ms frames are
                    // loud and how long the speech lasts, so any voiced audio of a fitting length
                    // scores well whatever is said, unlike the SDK, which assesses the
                    // pronunciation itself. coreType only decides whether overall is the plain
                    // word mean.
                    val result = score(samples, words, request.optString("coreType") == "en.word.score")
                    listener.onResult(JSONObject().put("refText", request.optString("refText")).put("result", result))
                    listener.onEnd(ResultBody(0))
                }
            }
        }
    }

    /**
     * In this stub live is never set back to true, so after cancelQuiet no later createEngine or
     * startWithPCM on this engine delivers any callback; the SDK's cancel ends only the evaluation
     * in progress.
     */
    fun cancelQuiet() { live = false }

    fun deleteSafe() {
        live = false
        listener = null
    }

    private fun deliver(block: (ResultListener) -> Unit) {
        Thread {
            val target = listener
            if (live && target != null) block(target)
        }.start()
    }

    /** 16-bit mono samples of a RIFF/WAVE file's data chunk; null when it is not such a file. */
    private fun readSamples(file: File): ShortArray? {
        if (audioType != AudioTypeForEvaEnum.WAV || sampleBytes != 2 || channels != 1) return null
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" || String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE") return null
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        while (at + 8 <= bytes.size) {
            val size = buffer.getInt(at + 4)
            if (size < 0) return null
            if (String(bytes, at, 4, Charsets.US_ASCII) == "data") {
                val end = min(bytes.size, at + 8 + size)
                return ShortArray((end - at - 8) / 2) { buffer.getShort(at + 8 + it * 2) }
            }
            at += 8 + size + size % 2
        }
        return null
    }

    /**
     * 20 ms frames count as voiced at RMS ≥ 500. The speech span (first to last voiced frame) is
     * shared among the words by their expected length, and among each word's letter groups; each
     * part scores by its voiced share, damped by how far the span's pace is from the expected one.
     */
    private fun score(samples: ShortArray, words: List<String>, wordMode: Boolean): JSONObject {
        val frame = sampleRate / 50
        val voiced = BooleanArray(samples.size / frame) { f ->
            var sum = 0.0
            for (i in f * frame until (f + 1) * frame) sum += samples[i].toDouble() * samples[i]
            sqrt(sum / frame) >= VOICE_RMS
        }
        val first = voiced.indexOfFirst { it }
        val last = voiced.indexOfLast { it }
        val expected = words.map { 0.1 + 0.06 * it.length }
        val span = if (first < 0) 0 else last - first + 1
        val pace = (span * 0.02 / expected.sum()).let { min(it, 1 / it) }
        fun part(from: Double, to: Double): Int {
            if (first < 0) return 0
            val a = first + from.toInt()
            val b = (first + to.toInt()).coerceAtLeast(a + 1).coerceAtMost(last + 1)
            val share = (a until b).count { voiced[it] }.toDouble() / (b - a).coerceAtLeast(1)
            return (100 * sqrt(share * pace)).roundToInt().coerceIn(0, 100)
        }
        var cursor = 0.0
        val scores = mutableListOf<Int>()
        val details = JSONArray()
        words.forEachIndexed { w, word ->
            val length = span * expected[w] / expected.sum()
            val groups = graphemes(word)
            val phones = JSONArray()
            groups.forEachIndexed { g, (letters, phone) ->
                val s = part(cursor + length * g / groups.size, cursor + length * (g + 1) / groups.size)
                phones.put(JSONObject().put("char", phone).put("score", s).put("pherr", if (s < 60) 1 else 0).put("ph2alpha", letters))
            }
            val s = part(cursor, cursor + length)
            scores += s
            details.put(JSONObject().put("char", word).put("score", s).put("phone", phones))
            cursor += length
        }
        // Pauses of 500 ms or more inside the span cost fluency.
        var pauses = 0
        var run = 0
        for (f in first.coerceAtLeast(0)..last) {
            if (voiced[f]) run = 0 else if (++run == 25) pauses++
        }
        val fluency = if (first < 0) 0 else (100 * sqrt(pace) - 10 * pauses).roundToInt().coerceIn(0, 100)
        val integrity = 100 * scores.count { it >= 40 } / words.size
        val mean = scores.average()
        val overall = if (wordMode) mean.roundToInt() else (0.6 * mean + 0.2 * fluency + 0.2 * integrity).roundToInt()
        return JSONObject()
            .put("overall", overall)
            .put("fluency", JSONObject().put("overall", fluency))
            .put("integrity", integrity)
            .put("details", details)
    }

    /** Letter groups of a word with a rough ARPAbet phone each. */
    private fun graphemes(word: String): List<Pair<String, String>> {
        val out = mutableListOf<Pair<String, String>>()
        var i = 0
        val letters = word.filter { it.isLetter() }
        while (i < letters.length) {
            val two = letters.substring(i, min(i + 2, letters.length))
            val digraph = DIGRAPHS[two]
            if (two.length == 2 && digraph != null) {
                out += two to digraph
                i += 2
            } else {
                val c = letters[i].toString()
                out += c to (LETTERS[c] ?: c)
                i++
            }
        }
        return out
    }

    companion object {
        const val NO_APP_KEY = 1
        const val AUDIO_INVALID = 2
        const val REF_INVALID = 3
        /** The warrant is missing or expired; the caller fetches a new one. */
        const val WARRANT_INVALID = 8204
        private const val VOICE_RMS = 500.0
        private val WORD = Regex("[A-Za-z']+")
        private val DIGRAPHS = mapOf("th" to "th", "sh" to "sh", "ch" to "ch", "ng" to "ng", "ee" to "iy", "oo" to "uw")
        private val LETTERS = mapOf("a" to "ae", "e" to "eh", "i" to "ih", "o" to "aa", "u" to "ah", "c" to "k", "q" to "k", "x" to "k", "j" to "jh", "y" to "iy")

        @JvmStatic
        fun newInstance(context: Context): SingEngine = SingEngine(context)
    }
}
