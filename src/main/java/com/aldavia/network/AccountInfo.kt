package com.aldavia.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Account details returned by the server. */
@Serializable
class AccountInfo(
    @SerialName("user_id") val userId: Long,
    @SerialName("phone") val phone: String,
    @SerialName("daily_photo_limit") val dailyPhotoLimit: Int,
    /** How many photos have been spent today. */
    @SerialName("photos_today") val photosToday: Int,
    @SerialName("resets_at") val resetsAt: String,
    @SerialName("consent_version") val consentVersion: String,
    @SerialName("consent_ok") val consentOk: Boolean,
    /** Date the account was created; null when the server omits it. */
    @SerialName("created_at") val createdAt: String? = null,
    /** Speak read-aloud daily usage in percent; null when the server omits it. */
    @SerialName("speak_percent") val speakPercent: Int? = null,
    /** Time the speak counter resets. */
    @SerialName("speak_resets_at") val speakResetsAt: String? = null,
) {
    // Only the id appears in the string form: resets_at / phone / consent state stay out of logs.
    override fun toString(): String = "AccountInfo(userId=$userId)"
}
