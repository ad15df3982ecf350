package com.aldavia.app.speaking

// A recorded take kept together with the time at which it may be retried.
internal data class RetainedPracticeAudio(val wav: ByteArray, val retryAt: Long)
