package com.aldavia.app.capture

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.math.min

/**
 * Largest photo the import path will read.
 */
const val MAX_IMPORT_BYTES: Int = 30 * 1024 * 1024

/**
 * Reads the whole stream on the IO dispatcher, up to [MAX_IMPORT_BYTES].
 *
 * The read runs in a launched job whose result resumes the suspended caller.
 * Cancellation cancels that job and closes `input`, so a read blocked on the
 * stream is released; `runInterruptible` turns an interrupt of the reading
 * thread into a `CancellationException`.
 */
suspend fun readPhoto(input: InputStream): ByteArray = coroutineScope {
    suspendCancellableCoroutine { continuation ->
        val job = launch(Dispatchers.IO) {
            // runCatching hands every outcome to the caller, read errors and PhotoTooLarge
            // included, so none escapes the launched job uncaught.
            continuation.resumeWith(runCatching { runInterruptible { input.readAll(this) } })
        }
        continuation.invokeOnCancellation {
            job.cancel()
            // Closing may throw, and the handler must not. The stream can also get closed twice,
            // here and by use.
            runCatching { input.close() }
        }
    }
}

private fun InputStream.readAll(scope: CoroutineScope): ByteArray = use { stream ->
    val out = ByteArrayOutputStream()
    val buf = ByteArray(DEFAULT_BUFFER_SIZE)
    while (true) {
        // Checked before each blocking read, so a cancelled read stops at the next chunk.
        scope.ensureActive()
        // Asks for at most one byte past the cap, so a stream of exactly MAX_IMPORT_BYTES ends on
        // -1. With the cap already buffered, the request is 1 byte, and any byte read throws
        // PhotoTooLarge.
        val n = stream.read(buf, 0, min(buf.size, MAX_IMPORT_BYTES + 1 - out.size()))
        if (n == -1) break
        // A read that returned nothing would spin here forever -- a custom or
        // broken stream with a no-op fill. Fail loudly instead of hanging.
        if (n == 0) throw IOException("Photo stream made no progress")
        // Check the remaining budget before appending, so the buffer never
        // grows past the cap.
        if (n > MAX_IMPORT_BYTES - out.size()) throw PhotoTooLarge()
        out.write(buf, 0, n)
    }
    out.toByteArray()
}
