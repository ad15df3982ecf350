package com.aldavia.app.auth

import android.content.Context
import com.aldavia.network.ApiError
import com.aldavia.network.StoredSession
import com.aldavia.network.TokenStore
import java.util.UUID

/**
 * The session's refresh token, user id and device id for one environment, kept in app-private
 * preferences. A failed read or write reaches the session as [ApiError.Storage].
 */
class KeystoreTokenStore(context: Context, environment: String) : TokenStore {
    private val prefs = context.getSharedPreferences("tokens_$environment", Context.MODE_PRIVATE)

    override fun read(): StoredSession? = storage {
        prefs.getString("refresh", null)?.let {
            StoredSession(it, prefs.getLong("user_id", 0L).takeIf { id -> id > 0 })
        }
    }

    override fun write(session: StoredSession) = storage {
        val edit = prefs.edit().putString("refresh", session.refresh)
        session.userId?.let { edit.putLong("user_id", it) } ?: edit.remove("user_id")
        check(edit.commit())
    }

    /** Made once and kept across logins and clears, so the server sees one device. */
    override fun deviceId(): String = storage {
        prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also {
            check(prefs.edit().putString("device_id", it).commit())
        }
    }

    override fun clear() = storage { check(prefs.edit().remove("refresh").remove("user_id").commit()) }

    private inline fun <T> storage(block: () -> T): T =
        try { block() } catch (_: Exception) { throw ApiError.Storage() }
}
