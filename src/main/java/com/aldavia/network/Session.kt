/*
 * Keeps one login session in memory and in the token store, running login, account lookup,
 * consent, logout, deletion and token refresh against the auth API. Every change to the lease, the
 * published state or the store's session happens under the mutex. authorized() runs a call with
 * the current access value, refreshes once on an UNAUTHORIZED reply and retries. A lease's attempt
 * counter lets concurrent callers that saw the same failed lease share one refresh, and
 * clearLocked may only run while the mutex is held.
 */
package com.aldavia.network

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Single in-memory authority for the access/refresh lifecycle. A generation
 * token is incremented and the access value cleared whenever the session is
 * cleared or replaced; completed calls are checked against it before they may
 * return or mutate global state, so a pre-clear response can never resurrect a
 * session or error after a new login took over.
 */
class Session(
    internal val api: AuthApi,
    private val store: TokenStore,
) {
    private val mutex = Mutex()

    data class State(
        val userId: Long?,
        val hasSession: Boolean,
        val error: ApiError? = null,
        val account: AccountInfo? = null,
    )

    /**
     * A stored record alone marks the session as present, and its user id may still be null until
     * an account lookup succeeds.
     */
    private val mutableState = MutableStateFlow(store.read().let { State(it?.userId, it != null) })
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * A null access means the next authorized call must refresh first, and attempt counts
     * refreshes within one generation.
     */
    private class Lease(val access: String?, val generation: Long, val attempt: Long)

    // Guarded by mutex (all writers hold the lock; readers sample atomically).
    @Volatile
    private var lease = Lease(access = null, generation = 0, attempt = 0)
    /**
     * Holds the outcome of the last refresh so callers that waited on the same attempt rethrow it
     * instead of refreshing again.
     */
    private var lastRefreshError: ApiError? = null

    suspend fun login(
        phone: String,
        code: String,
        invite: String?,
        consentVersion: String,
    ): Boolean = mutex.withLock {
        val tokens = api.login(phone, code, invite, store.deviceId(), consentVersion)
        try {
            // The refresh token is persisted before the new lease is installed, so a storage
            // failure aborts the login with nothing held in memory.
            store.write(StoredSession(tokens.refresh, null))
        } catch (storage: ApiError) {
            clearLocked(storage)
            throw storage
        }
        lease = Lease(access = tokens.access, generation = lease.generation + 1, attempt = 0)
        lastRefreshError = null
        mutableState.value = State(userId = null, hasSession = true)
        try {
            // Uses the fresh access value directly, so there is no refresh here. Errors other than
            // ending ones or storage ones leave a live session with a null user id.
            val account = api.me(tokens.access)
            store.write(StoredSession(tokens.refresh, account.userId))
            mutableState.value = State(account.userId, hasSession = true, account = account)
        } catch (error: ApiError) {
            if (endsSession(error) || error is ApiError.Storage) clearLocked(error)
            throw error
        }
        tokens.newUser
    }

    suspend fun me(): AccountInfo {
        // Sampled before the call, so a login or clear that happens meanwhile makes the check
        // below reject the result.
        val generation = lease.generation
        val account = authorized { api.me(it) }
        mutex.withLock {
            if (lease.generation != generation) throw unauthorized()
            val stored = store.read() ?: throw unauthorized()
            val expected = stored.userId
            // For example, a stored id of 7 with a server id of 9 clears the session, while a null
            // stored id simply adopts the server's id.
            if (expected != null && expected != account.userId) {
                clearLocked(unauthorized())
                throw unauthorized()
            }
            store.write(StoredSession(stored.refresh, account.userId))
            mutableState.value = State(account.userId, hasSession = true, account = account)
        }
        return account
    }

    suspend fun consent(version: String) {
        authorized { api.consent(it, version) }
    }

    suspend fun logout() {
        val refresh = mutex.withLock {
            // The finally clears locally even if reading the store throws.
            try {
                store.read()?.refresh
            } finally {
                clearLocked()
            }
        }
        if (refresh != null) {
            // Server logout runs outside the lock, and its errors are swallowed because the local
            // session is already gone.
            try { api.logout(refresh) } catch (ignored: ApiError) {}
        }
    }

    /**
     * Deletes the account on the server, then hands the user id to
     * `afterServerSuccess` and clears the local session unless it was
     * replaced in the meantime.
     */
    suspend fun deleteAccount(afterServerSuccess: suspend (Long) -> Unit) = withContext(NonCancellable) {
        // Running as NonCancellable lets the callback and the local clear finish after a server
        // deletion even if the caller is cancelled.
        val generation = lease.generation
        val expected = state.value.userId ?: throw unauthorized()
        authorized { access ->
            api.deleteMe(access)
            afterServerSuccess(expected)
        }
        // Skips the clear when a login or clear changed the generation during the call.
        mutex.withLock { if (generation == lease.generation) clearLocked() }
    }

    suspend fun finishLocalDeletion() = mutex.withLock { clearLocked() }

    suspend fun <T> authorized(
        surfaceBlocking: Boolean = true,
        block: suspend (access: String) -> T,
    ): T {
        val attempted = lease
        // A lease with no access value is refreshed before the first try.
        val current = if (attempted.access != null) attempted else refresh(attempted)
        return try {
            val result = try {
                block(current.access!!)
            } catch (error: ApiError) {
                // Only one retry is made, so a second UNAUTHORIZED reaches the outer catch.
                if (error is ApiError.Server && error.code == ApiError.Code.UNAUTHORIZED) {
                    val refreshed = refresh(current)
                    block(refreshed.access!!)
                } else {
                    throw error
                }
            }
            if (lease.generation != current.generation) throw unauthorized()
            result
        } catch (error: ApiError) {
            mutex.withLock {
                // Errors from a superseded generation leave the state alone.
                if (lease.generation == current.generation) {
                    if (endsSession(error)) clearLocked(error)
                    else if (
                        surfaceBlocking &&
                        error is ApiError.Server &&
                        error.code in setOf(ApiError.Code.CONSENT_REQUIRED, ApiError.Code.UPGRADE_REQUIRED)
                    ) mutableState.value = mutableState.value.copy(error = error)
                }
            }
            throw error
        }
    }

    private suspend fun refresh(rejected: Lease): Lease = mutex.withLock {
        // The error published by the clear, if any, is surfaced to a stale caller.
        if (lease.generation != rejected.generation) throw mutableState.value.error ?: unauthorized()
        // For example, two calls hold attempt 3 and both get 401. The first refreshes to attempt
        // 4, so the second reuses that lease or its error.
        if (lease.attempt != rejected.attempt) return lastRefreshError?.let { throw it } ?: lease
        val stored = store.read()
        if (stored == null) {
            clearLocked(unauthorized())
            throw unauthorized()
        }
        try {
            val tokens = api.refresh(stored.refresh)
            store.write(StoredSession(tokens.refresh, stored.userId))
            lease = Lease(access = tokens.access, generation = lease.generation, attempt = lease.attempt + 1)
            lastRefreshError = null
            lease
        } catch (error: ApiError) {
            // A failed refresh still advances the attempt, so the callers waiting behind it reuse
            // this error.
            lease = Lease(access = null, generation = lease.generation, attempt = lease.attempt + 1)
            lastRefreshError = error
            if (endsSession(error) || error is ApiError.Storage) clearLocked(error)
            throw error
        }
    }

    private fun clearLocked(error: ApiError? = null) {
        lease = Lease(access = null, generation = lease.generation + 1, attempt = 0)
        mutableState.value = State(userId = null, hasSession = false, error = error)
        lastRefreshError = null
        // The store is cleared last, so memory is already reset if this throws.
        store.clear()
    }

    private fun endsSession(error: ApiError) =
        error is ApiError.Server && (
            error.code == ApiError.Code.UNAUTHORIZED ||
                error.code == ApiError.Code.ACCOUNT_DISABLED
            )

    private fun unauthorized() = ApiError.Server(ApiError.Code.UNAUTHORIZED)
}
