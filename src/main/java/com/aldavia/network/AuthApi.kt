/*
 * Wraps the auth and account endpoints behind suspend calls. Each method builds its JSON body with
 * kotlinx.serialization and sends it through http.request and http.json; the void calls pass 204
 * as the second argument and ignore the reply. Login, refresh and me decode the reply with
 * ContractJson and turn any decode failure or failed field check into ApiError.Unexpected.
 */
package com.aldavia.network

import com.aldavia.domain.ContractJson
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthApi(private val http: Http) {
    suspend fun sms(phone: String) {
        http.json(http.request("/v1/auth/sms", method = "POST", body = buildJsonObject { put("phone", phone) }), 204)
    }
    suspend fun login(phone: String, code: String, invite: String?, deviceId: String, consentVersion: String): Tokens {
        val body = buildJsonObject {
            put("phone", phone)
            put("sms_code", code)
            // An invite of null, empty or whitespace only, e.g. "  ", leaves the invite_code key
            // out of the body rather than sending it empty.
            if (!invite.isNullOrBlank()) put("invite_code", invite)
            put("device_id", deviceId)
            put("consent_version", consentVersion)
        }
        return tokens(http.json(http.request("/v1/auth/login", method = "POST", body = body)))
    }
    suspend fun refresh(token: String): Tokens = tokens(http.json(
        http.request("/v1/auth/refresh", method = "POST", body = buildJsonObject { put("refresh_token", token) })))
    suspend fun logout(token: String) {
        http.json(http.request("/v1/auth/logout", method = "POST", body = buildJsonObject { put("refresh_token", token) }), 204)
    }
    suspend fun me(access: String): AccountInfo {
        val raw = http.json(http.request("/v1/me", access = access))
        // Any exception thrown while decoding is replaced by ApiError.Unexpected, so the parse
        // error's detail is lost.
        val account = try {
            ContractJson.json.decodeFromString(AccountInfo.serializer(), raw)
        } catch (exc: Exception) { throw ApiError.Unexpected() }
        // The server must return the phone number masked, e.g. 138****1234
        val masked = Regex("1[3-9][0-9]\\*{4}[0-9]{4}")
        // Regex.matches needs the whole string to match, so an unmasked 13812345678 or a masked
        // number with spaces around it is rejected; zero counts for photos and the limit still
        // pass.
        if (account.userId <= 0 || !masked.matches(account.phone) || account.photosToday < 0 || account.dailyPhotoLimit < 0) {
            throw ApiError.Unexpected()
        }
        return account
    }
    suspend fun deleteMe(access: String) {
        http.json(http.request("/v1/me", method = "DELETE", body = buildJsonObject { put("confirm", "DELETE") }, access = access), 204)
    }
    suspend fun consent(access: String, version: String) {
        http.json(
            http.request(
                "/v1/consent",
                method = "POST",
                body = buildJsonObject { put("version", version) },
                access = access,
            ),
            204,
        )
    }

    /**
     * Shared by login and refresh. A decoded result is rejected if either token is blank, if type
     * is not exactly "Bearer" (so "bearer" fails), or if expiresIn is 0 or below.
     */
    private fun tokens(raw: String): Tokens {
        val result = try {
            ContractJson.json.decodeFromString(Tokens.serializer(), raw)
        } catch (exc: Exception) { throw ApiError.Unexpected() }
        if (
            result.access.isBlank() ||
            result.refresh.isBlank() ||
            result.type != "Bearer" ||
            result.expiresIn <= 0
        ) {
            throw ApiError.Unexpected()
        }
        return result
    }
}
