/*
 * Scores a WAV clip against reference text through a callback-driven cloud assessment SDK, wrapped
 * in one suspending call. evaluate writes the bytes to a temp file, configures the SDK, builds the
 * engine and waits for the ready or end callback. It then starts scoring and suspends until a
 * result, an error code, release or a timeout. The engine, pending answer and closed flag are
 * shared with release, which completes the answer early and cancels scoring. The finally block
 * always cancels and deletes the engine and removes the file, so the next call builds a new
 * engine.
 */
package com.aldavia.media

import android.content.Context
import com.constraint.AudioTypeForEvaEnum
import com.constraint.CoreProvideTypeEnum
import com.constraint.ResultBody
import com.aldavia.domain.SsoundResultParser
import com.xs.SingEngine
import com.xs.impl.ResultListener
import com.xs.utils.LocalLog
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

class SsoundEngine(context: Context) : AssessmentEngine {

    private val context = context.applicationContext

    /**
     * Set to null in every evaluate's finally, so the lazy creation below builds a new instance
     * per call.
     */
    @Volatile private var engine: SingEngine? = null
    /**
     * Lets release complete the waiting call's answer from outside the coroutine.
     */
    @Volatile private var pending: CompletableDeferred<AssessmentResult>? = null
    @Volatile private var closed = false

    override suspend fun evaluate(
        wav: ByteArray,
        text: String,
        word: Boolean,
        warrant: AssessmentWarrant,
        accent: String,
    ): AssessmentResult = withContext(Dispatchers.Main.immediate) {
        // Returns an empty default result with no SDK or file work.
        if (closed || !warrant.validUserId) return@withContext AssessmentResult()

        // 先挂好接收器，再触发计算
        val answer = CompletableDeferred<AssessmentResult>()
        // Stored before the engine exists, so a release during setup can still unblock this call.
        pending = answer

        // init 后的就绪信号
        val ready = CompletableDeferred<Unit>()

        // 评分读取的 WAV 临时文件（start 入参只收路径）；与本次调用同生命周期
        var audioFile: File? = null

        try {
            LocalLog.switchLog(false, false)

            // 引擎懒加载
            val sdk = engine ?: SingEngine.newInstance(context).also { engine = it }

            // 写入缓存目录的临时文件
            val file = withContext(Dispatchers.IO) {
                // audioFile is assigned before writeBytes, so finally deletes the file even if the
                // write throws.
                File.createTempFile("assess-", ".wav", context.cacheDir).apply {
                    audioFile = this
                    writeBytes(wav)
                }
            }

            // 关闭 SDK 日志、音频保存与重试
            sdk.switchLog(false, false)
            sdk.setLogEnable(0)
            sdk.setSaveAudio(0)
            sdk.setEnableRetry(0)
            sdk.setLogLevel(0)
            sdk.setInitEngineByNetError(false)
            sdk.setEnableContonative(0)

            // 禁用 VAD 与音量回调
            sdk.setOpenVad(false, null)
            sdk.setVadEnable(0)
            sdk.disableVolume()

            // Describes the clip as 16 kHz, 2-byte samples, mono WAV; the bytes are passed through
            // unchanged.
            sdk.setSampleRate(16000)
            sdk.setSampleBytes(2)
            sdk.setChannel(1)
            sdk.setAudioTypeForEva(AudioTypeForEvaEnum.WAV)
            // SDK-side limits, separate from the 15_000 ms coroutine wait below.
            sdk.setConnectTimeout(15)
            sdk.setServerTimeout(35)
            // 云端评分
            sdk.setServerType(CoreProvideTypeEnum.CLOUD)

            sdk.setAuthInfo(warrant.warrant, warrant.expireAt)

            // 结果经回调推送
            sdk.setListener(object : ResultListener {
                override fun onReady() {
                    ready.complete(Unit)
                }

                override fun onResult(result: JSONObject) {
                    // complete is a no-op once the deferred is done, so the first of onResult,
                    // onEnd or release decides the result.
                    answer.complete(
                        AssessmentResult(SsoundResultParser.parse(result.toString()))
                    )
                }

                override fun onEnd(body: ResultBody) {
                    // 失败时以错误码结束
                    answer.complete(AssessmentResult(code = body.code))
                    // 失败时也解除就绪等待
                    ready.complete(Unit)
                }

                override fun onUpdateVolume(v: Int) {}
                override fun onBegin() {}
                override fun onRecordingBuffer(data: ByteArray, size: Int) {}
                override fun onRecordLengthOut() {}
                override fun onBackVadTimeOut() {}
                override fun onRecordStop() {}
                override fun onFrontVadTimeOut() {}
                override fun onPlayCompeleted() {}
            })

            // Disables the "prof" section of the init config before it is applied.
            val init = sdk.buildInitJson(warrant.appId, "")
            init.getJSONObject("prof").put("enable", 0)
            sdk.setNewCfg(init)

            sdk.createEngine()

            // 就绪或终态取先：失败时 onEnd 可能先于 onReady 到达，只等 ready 会一直挂起
            withTimeoutOrNull(15_000) {
                select<Unit> {
                    ready.onAwait {}
                    answer.onAwait {}
                }
                // 就绪后才能 start；已有结果或中途释放则不再 start
                if (!answer.isCompleted && !closed) {
                    val start = JSONObject()
                        .put("coreType", if (word) "en.word.score" else "en.sent.score")
                        .put("refText", text)
                        .put("rank", 100)
                        .put("outputPhones", 1)
                        .put("phdet", 1)
                        .put("typeThres", 2)
                        .put("accent", accent)
                        .put("precision", 1)
                        .put("saveAudio", 0)
                    sdk.setStartCfg(sdk.buildStartJson(warrant.userId, start))
                    // 按文件路径评分
                    sdk.startWithPCM(file.absolutePath)
                }
                // Returns at once if start was skipped; otherwise waits for a callback or release.
                answer.await()
            }
                ?: AssessmentResult() // 超时：返回空结果
        } finally {
            try {
                // Nested finally blocks make each cleanup step run even if the one before it
                // throws.
                engine?.cancelQuiet()
            } finally {
                try {
                    engine?.deleteSafe()
                } finally {
                    engine = null
                    pending = null
                    // WAV 只在评分期间存在，用完即删
                    // NonCancellable：协程已被取消时收尾仍要执行
                    withContext(NonCancellable + Dispatchers.IO) { audioFile?.delete() }
                }
            }
        }
    }

    override fun release() {
        closed = true
        // Unblocks a running evaluate with an empty result; the start step is then skipped and
        // that call's finally frees the engine.
        pending?.complete(AssessmentResult())
        // 取消进行中的评测
        engine?.cancelQuiet()
    }
}
