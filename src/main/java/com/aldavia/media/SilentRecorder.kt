/*
 * A recorder that captures no audio: stop returns one second of silence only after a start, and
 * otherwise returns null.
 */
package com.aldavia.media

import java.io.File
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SilentRecorder(
    private val cacheDir: File,
) : AudioRecorder {
    private var started = false
    private val lock = Mutex()

    override fun hasPermission(): Boolean = true

    override suspend fun start(onInterrupted: () -> Unit, onLimit: () -> Unit) {
        lock.withLock { started = true }
    }

    override suspend fun stop(): Recording? = lock.withLock {
        if (!started) return null
        started = false
        // 16,000 × 2 = 32,000 zero bytes, which is 1.0 second of silence.
        writeRecording(ByteArray(PCM16WAV.SAMPLE_RATE * 2)) { cacheDir }
    }

    override suspend fun cancel() {
        // NonCancellable lets the flag reset even when the caller has already been cancelled.
        withContext(NonCancellable) { lock.withLock { started = false } }
    }
}
