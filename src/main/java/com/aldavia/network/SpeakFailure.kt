package com.aldavia.network

/** A server-side failure, identified by [code]. */
class SpeakFailure(
    val code: String,
    val scope: String? = null,
    val retryAfter: Int? = null,
) : Exception(code)
