package com.aldavia.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The remote app config: the API backend to use, the oldest supported app
 * version, the consent version and an optional notice.
 */
@Serializable
data class AppConfig(
    val v: Int = 1,
    /** API backend base URL. */
    @SerialName("api_base") val apiBase: String,
    /** Oldest supported client version; older installs need an update. */
    @SerialName("min_app_version") val minAppVersion: String = "0.1.0",
    /** Current consent version. */
    @SerialName("consent_version") val consentVersion: String = "beta-1",
    /** Notice text; empty when there is none. */
    val notice: String = "",
) {
    /** True when this install is older than the oldest version config allows. */
    fun needsUpdate(currentVersion: String): Boolean =
        compareVersions(currentVersion, minAppVersion) < 0
}
