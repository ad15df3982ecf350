package com.aldavia.network

/** Speak warrant; its string form hides all fields. */
class SpeakWarrant(
    val appId: String,
    val warrantId: String,
    val expireAt: Long,
    val userId: String? = null,
) {
    /**
     * Keeps ids out of any log or message that prints the warrant.
     */
    override fun toString() = "SpeakWarrant(redacted)"
}
