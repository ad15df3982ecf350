/*
 * Token response mapped from snake_case JSON keys; new_user defaults to false when the key is
 * absent, and toString hides every value.
 */
package com.aldavia.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
class Tokens(
    @SerialName("access_token") val access: String,
    @SerialName("refresh_token") val refresh: String,
    @SerialName("token_type") val type: String,
    @SerialName("expires_in") val expiresIn: Int,
    @SerialName("new_user") val newUser: Boolean = false,
) {
    override fun toString(): String = "Tokens([redacted])"
}
