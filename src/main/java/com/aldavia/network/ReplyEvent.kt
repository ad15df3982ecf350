package com.aldavia.network

/**
 * A single event of a streamed reply.
 */
sealed interface ReplyEvent {
    /** Incremental text. */
    data class Delta(val text: String) : ReplyEvent

    /** Final reply text. */
    data class Reply(val en: String) : ReplyEvent

    /**
     * Failure with an error [code]; [scope] and [retryAfter] are optional.
     */
    data class Error(val code: String, val scope: String? = null, val retryAfter: Int? = null) :
        ReplyEvent

    /**
     * A quota signal carrying a percentage.
     */
    data class Quota(val percent: Int) : ReplyEvent

    /**
     * The natural-language parse result.
     */
    data class Natural(val result: NaturalResult) : ReplyEvent

    /**
     * The done state of each task.
     */
    data class Tasks(val done: List<Boolean>) : ReplyEvent

    /** A signal carrying an integer value. */
    data class Signal(val value: Int) : ReplyEvent

    /** Normal end of stream. */
    data object End : ReplyEvent
}
