package com.aldavia.media

/** Credentials for one pronunciation-assessment session; [expireAt] is in epoch seconds. */
class AssessmentWarrant(
    val appId: String,
    val warrant: String,
    val expireAt: Long,
    val userId: String? = null,
) {
    /** The SDK scores only for a known user. */
    val validUserId: Boolean get() = !userId.isNullOrBlank()

    /** Keeps ids out of any log or message that prints the warrant. */
    override fun toString() = "AssessmentWarrant(redacted)"
}
