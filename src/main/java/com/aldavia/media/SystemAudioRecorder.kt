/*
 * Records one take at a time. A mutex serializes start, stop and cancel, and `session` holds the
 * running take. start discards any earlier take, opens the microphone, and runs `capture` on IO as
 * a Deferred Result. A watcher coroutine reports a take that ended by itself. stop raises the
 * take's `stopping` flag, awaits the PCM and writes it as a recording under the cache directory.
 * `session` is volatile so the watcher can read it without the lock.
 */
package com.aldavia.media

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.aldavia.domain.SilenceDetector
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Microphone capture at 16 kHz mono PCM16 through [AudioRecord]. A take ends at [stop], at
 * [maxSeconds] (reported through onLimit), or — with [stopOnSilence] — once [SilenceDetector]
 * hears speech followed by silence (also reported through onLimit).
 */
class SystemAudioRecorder(
    context: Context,
    private val scope: CoroutineScope,
    private val stopOnSilence: Boolean = false,
    maxSeconds: Int = 60,
) : AudioRecorder {
    /** One take: the capture job's PCM, and whether [stop] has asked it to end. */
    class Session(val result: Deferred<Result<ByteArray>>, val stopping: AtomicBoolean)

    private val context = context.applicationContext
    /**
     * Bytes per second are SAMPLE_RATE × 2, since PCM16 uses two bytes per sample, times the
     * smaller of maxSeconds and PCM16WAV.MAX_SECONDS. At 16 kHz and 60 s that is 1,920,000 bytes,
     * when MAX_SECONDS is at least 60.
     */
    private val maxBytes = PCM16WAV.SAMPLE_RATE * 2 * min(maxSeconds, PCM16WAV.MAX_SECONDS)
    private val lock = Mutex()
    @Volatile internal var session: Session? = null

    override fun hasPermission(): Boolean =
        context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    override suspend fun start(onInterrupted: () -> Unit, onLimit: () -> Unit) {
        lock.withLock {
            // `session` is cleared before the old take is discarded, so its watcher no longer sees
            // it as current.
            discardSession(session.also { session = null })
            val minimum = AudioRecord.getMinBufferSize(PCM16WAV.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // getMinBufferSize returns a negative error code for unsupported parameters.
            check(minimum > 0) { "录音参数不受支持" }
            // 100 ms reads (3,200 bytes) keep stop and silence checks prompt.
            val chunk = PCM16WAV.SAMPLE_RATE / 10 * 2
            val record = AudioRecord(
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                PCM16WAV.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
                max(minimum, chunk * 2),
            )
            // On any setup failure the record is released before rethrowing, so a failed start
            // does not keep the microphone.
            try {
                check(record.state == AudioRecord.STATE_INITIALIZED) { "麦克风不可用" }
                record.startRecording()
                check(record.recordingState == AudioRecord.RECORDSTATE_RECORDING) { "麦克风被占用" }
            } catch (e: Exception) {
                record.release()
                throw e
            }
            val stopping = AtomicBoolean(false)
            // Cancellation is rethrown, not wrapped, so cancelling the job still cancels it. The
            // finally block stops and releases the record on every path, and stop() is wrapped
            // because it can throw.
            val result = scope.async(Dispatchers.IO) {
                try {
                    Result.success(capture(record, chunk, stopping))
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Result.failure(e)
                } finally {
                    runCatching { record.stop() }
                    record.release()
                }
            }
            session = Session(result, stopping)
            scope.launch {
                val outcome = try {
                    result.await()
                } catch (e: CancellationException) {
                    return@launch
                }
                // Capture that ended by itself: a failure is an interruption, a clean end is the limit.
                if (outcome.isFailure) {
                    // A failure counts as an interruption only if stop was not requested and this
                    // take is still the current session.
                    if (!stopping.get() && session?.result === result) notifyInterrupted(onInterrupted)
                } else {
                    watchLimit(stopping, this@SystemAudioRecorder, result, onLimit)
                }
            }
        }
    }

    private suspend fun capture(record: AudioRecord, chunk: Int, stopping: AtomicBoolean): ByteArray {
        val pcm = ByteArrayOutputStream()
        val buffer = ByteArray(chunk)
        val silence = SilenceDetector().takeIf { stopOnSilence }
        // The loop ends on the stop flag, at maxBytes, on detected silence, or when a read error
        // throws.
        while (!stopping.get() && pcm.size() < maxBytes) {
            kotlin.coroutines.coroutineContext.ensureActive()
            // The read length is clamped so the PCM never grows past maxBytes.
            val count = record.read(buffer, 0, min(chunk, maxBytes - pcm.size()))
            if (count < 0) throw IOException("录音中断 ($count)")
            // Keeps whole 16-bit samples only.
            val whole = count - count % 2
            pcm.write(buffer, 0, whole)
            if (silence != null && whole > 0 && silence.accept(buffer, whole)) break
        }
        return pcm.toByteArray()
    }

    override suspend fun stop(): Recording? = lock.withLock {
        // With no session there is nothing to stop, so the result is null.
        val current = session ?: return null
        session = null
        current.stopping.set(true)
        // getOrThrow passes a capture failure on to the caller. If this caller is cancelled while
        // waiting, the take is still torn down under NonCancellable before the cancellation is
        // rethrown.
        val pcm = try {
            current.result.await().getOrThrow()
        } catch (e: CancellationException) {
            withContext(NonCancellable) { stopSession(current) }
            throw e
        }
        if (pcm.isEmpty()) return null
        withContext(Dispatchers.IO) { writeRecording(pcm) { context.cacheDir } }
    }

    override suspend fun cancel() {
        // NonCancellable lets the lock and the discard finish even when the caller is already
        // cancelled.
        withContext(NonCancellable) {
            lock.withLock { discardSession(session.also { session = null }) }
        }
    }
}
