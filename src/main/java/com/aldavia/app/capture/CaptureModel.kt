/*
 * Runs one photo through decoding, saving, streamed recognition and a second save, and exposes
 * Compose state for the UI to read. begin guards the shutter. recognize then prepares the image,
 * saves the display JPEG with a fresh entry, stores the smaller JPEG and hands off to receive.
 * receive spends one counted attempt, gathers streamed stickers and scene into entry, settles
 * phase and saves the entry again. retry reruns receive on the stored bytes, and retake resets
 * everything to Live except while recognizing.
 */
package com.aldavia.app.capture

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.PhotoStage
import com.aldavia.domain.RecognizeEvent
import com.aldavia.domain.Sticker
import com.aldavia.media.ImagePrep
import com.aldavia.network.ApiError
import com.aldavia.network.AldaViaApi
import com.aldavia.network.userMessage
import com.aldavia.persistence.PhotoAttempts
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 拍照流程：取景 -> 显示拍到的照片 -> 识别流。
 */
internal class CaptureModel(private val attempts: PhotoAttempts = PhotoAttempts()) {
    var photo by mutableStateOf<ImageBitmap?>(null)
        private set
    var stickers by mutableStateOf<List<Sticker>>(emptyList())
        private set
    var phase by mutableStateOf<Phase>(Phase.Live)
        private set

    /** 上次识别失败的原因。 */
    var lastError: ApiError? = null
        private set
    var hint by mutableStateOf<String?>(null)
        private set

    var shooting by mutableStateOf(false)
        private set

    var entry by mutableStateOf(DiaryEntry())
        private set

    // 命中上限时失败文案换成上限提示，重试也随之不可用
    private var exhausted by mutableStateOf(false)

    /**
     * Holds the 768 upload JPEG between recognize and retry, so a retry sends the same bytes. Only
     * retake clears it.
     */
    private var upload: ByteArray? = null

    /**
     * Retry needs three things: a failed phase, stored upload bytes, and a photo that has not
     * reached its attempt limit.
     */
    val canRetry: Boolean get() = phase is Phase.Failed && upload != null && !exhausted

    /**
     * Returns false while a shot is in progress or phase is not Live, so repeated taps start one
     * capture. shooting stays true until abort or retake.
     */
    fun begin(): Boolean {
        if (shooting || phase != Phase.Live) return false
        lastError = null
        shooting = true
        hint = null
        return true
    }

    /**
     * Clears the shutter flag and shows a message. phase is left unchanged, so the viewfinder
     * stays live.
     */
    fun abort(message: String) {
        shooting = false
        hint = message
    }

    suspend fun recognize(
        data: ByteArray,
        api: AldaViaApi,
        onSave: suspend (DiaryEntry, saved: ByteArray?) -> Unit = { _, _ -> },
    ) {
        // 解码并压两档：上送用缩小档，落图用显示档
        val prepared = withContext(Dispatchers.Default) {
            // Yields null when the bytes cannot be decoded. Otherwise it returns the display
            // bitmap, a 768 copy for upload and the display-size JPEG for saving.
            ImagePrep.orientedBitmap(data, DISPLAY_LONG_EDGE)?.let { display ->
                Triple(
                    display,
                    ImagePrep.jpeg(ImagePrep.scaled(display, 768)),
                    ImagePrep.jpeg(display),
                )
            }
        }
        if (prepared == null) {
            phase = Phase.Failed("这张照片读不出来，换一张试试")
            return
        }
        photo = prepared.first.asImageBitmap()
        // Entry, stickers and the limit flag are reset before the first save, so nothing from the
        // previous photo is written with this one.
        entry = DiaryEntry()
        exhausted = false
        stickers = emptyList()
        lastError = null
        phase = Phase.Recognizing
        // 先保存原图，再开始识别
        try {
            // The save happens before upload is assigned. If it throws, phase fails and this
            // photo's bytes are never stored for retry.
            onSave(entry, prepared.third)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            phase = Phase.Failed("照片没存下来，再拍一张试试")
            return
        }
        upload = prepared.second
        receive(api, onSave)
    }

    /** 重试只重跑这一次识别。 */
    suspend fun retry(
        api: AldaViaApi,
        onSave: suspend (DiaryEntry, saved: ByteArray?) -> Unit,
    ) {
        if (!canRetry) return
        lastError = null
        phase = Phase.Recognizing
        receive(api, onSave)
    }

    fun retake() {
        if (phase == Phase.Recognizing) return
        photo = null
        upload = null
        stickers = emptyList()
        shooting = false
        entry = DiaryEntry()
        phase = Phase.Live
        hint = null
        exhausted = false
    }

    // 每次识别都计入这张照片的尝试次数
    private suspend fun receive(api: AldaViaApi, onSave: suspend (DiaryEntry, saved: ByteArray?) -> Unit) {
        try {
            // A null result means no attempts remain, and this path returns without the final
            // save. Reaching the limit marks this run as the last one: with limit 3, used 3 still
            // recognizes but disables retry.
            val used = attempts.take(entry.id, PhotoAttempts.Kind.RECOGNIZE)
            exhausted = used == null || used >= PhotoAttempts.Kind.RECOGNIZE.limit
            if (used == null) {
                phase = Phase.Failed(LIMIT_MESSAGE)
                return
            }
            api.recognize(entry.id, upload!!).collect { event ->
                when (event) {
                    is RecognizeEvent.StickerLine -> {
                        // Keeps at most 8 stickers and drops repeated ids, so a ninth distinct
                        // sticker is ignored.
                        if (stickers.size < 8 && stickers.none { it.id == event.sticker.id })
                            stickers = stickers + event.sticker
                    }
                    is RecognizeEvent.SceneLine -> {
                        // Each scene event overwrites the previous scene and title.
                        entry = entry.copy(scene = event.scene, title = event.name)
                    }
                }
            }
            // A scene with no stickers still counts as a failure.
            phase = if (stickers.isNotEmpty()) Phase.Done
                    else Phase.Failed("没认出来，换个角度再拍一张")
        } catch (e: CancellationException) {
            // 协程被取消，继续向上抛，别把取消吞成失败
            throw e
        } catch (e: ApiError) {
            lastError = e
            phase = Phase.Failed(e.userMessage())
        } catch (e: Exception) {
            phase = Phase.Failed("没认出来，再拍一张试试")
        }
        // After the last allowed attempt, any failure shows the limit message instead. lastError
        // is still kept.
        if (exhausted && phase is Phase.Failed) {
            phase = Phase.Failed(LIMIT_MESSAGE)
        }
        // 带着识别出的贴纸入册
        entry = entry.copy(stickers = stickers)
        // Runs after success and after caught failures. It passes null bytes because the image was
        // already saved in recognize.
        onSave(entry, null)
    }

    /** 把阶段推进到至少 COMPLETED。 */
    fun complete() {
        // maxOf keeps the stage from moving backward when it is already past COMPLETED.
        entry = entry.copy(stage = maxOf(entry.stage, PhotoStage.COMPLETED))
    }

    sealed interface Phase {
        data object Live : Phase
        data object Recognizing : Phase
        data object Done : Phase
        data class Failed(val message: String) : Phase
    }

    companion object {
        private const val SAMPLE = "sample-bowl.jpg"

        /** 显示档的长边像素。 */
        const val DISPLAY_LONG_EDGE = 1600

        const val LIMIT_MESSAGE = "这张照片试了好几次，换个角度重拍一张吧"

        /** 素材里是否带示例图。 */
        fun hasSample(context: Context): Boolean =
            context.assets.list("")?.contains(SAMPLE) == true

        /**
         * Reads the sample asset on the IO dispatcher. Any failure to open or read it yields null.
         */
        suspend fun sampleData(context: Context): ByteArray? = withContext(Dispatchers.IO) {
            runCatching { context.assets.open(SAMPLE).use { it.readBytes() } }.getOrNull()
        }
    }
}
