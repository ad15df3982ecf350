/*
 * Records a per-environment intent to delete an account in the "auth" preferences, promotes it to
 * a pending deletion once confirmed, and then wipes that account's files, flags and tokens. begin
 * writes deletion_intent. request, deleteByChoice or confirm move it to pending_deletion through
 * mark. finish reads the confirmed or pending target, stops services and deletes
 * Accounts/<environment>/<userId>. The operation mutex serialises request and the intent-resolving
 * calls, and a separate mutex serialises finish.
 */
package com.aldavia.app.auth

import android.content.Context
import android.content.SharedPreferences
import com.aldavia.network.ApiError
import com.aldavia.network.Session
import java.io.File
import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/** Tracks account deletion intents and removes the local data of a deleted account. */
class AccountDeletion(private val context: Context) {
    /**
     * Only "local" or "server" and positive user ids pass; anything else throws, including targets
     * decoded from stored JSON.
     */
    data class Target(val environment: String, val userId: Long) {
        init {
            require(environment in setOf("local", "server") && userId > 0)
        }
    }

    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
    private val mutex = Mutex()
    private val operation = Mutex()
    @Volatile private var confirmed: Target? = null
    /**
     * Loaded once at construction; a missing key gives null, while unreadable stored JSON makes
     * the constructor throw ApiError.Storage.
     */
    @Volatile private var unresolved: Target? = storage {
        prefs.getString("deletion_intent", null)?.decode()
    }
    /**
     * True once a deletion is confirmed in memory, even if persisting pending_deletion failed, or
     * after a restart while the persisted key exists.
     */
    val pending: Boolean get() = confirmed != null || prefs.contains("pending_deletion")

    fun intent(environment: String): Target? = unresolved?.takeIf { it.environment == environment }

    fun begin(target: Target) {
        storage {
            // Re-beginning the same target is allowed, but a different held intent fails this
            // check.
            check(unresolved == null || unresolved == target)
            if (!prefs.edit().putString("deletion_intent", target.encode()).commit()) {
                // After a failed commit, the previous value is written back before throwing, so
                // preferences and the in-memory intent agree.
                prefs.edit().putString("deletion_intent", unresolved?.encode()).commit()
                throw ApiError.Storage()
            }
            unresolved = target
        }
    }

    fun cancelIntent(target: Target) {
        storage {
            check(intent(target.environment) == target)
            // If removal fails, the key is rewritten so the stored intent still matches the
            // unresolved field.
            if (!prefs.edit().remove("deletion_intent").commit()) {
                prefs.edit().putString("deletion_intent", target.encode()).commit()
                throw ApiError.Storage()
            }
            unresolved = null
        }
    }

    suspend fun request(
        target: Target,
        session: Session,
        resuming: Boolean = false,
        finish: suspend () -> Unit
    ): Unit = withContext(NonCancellable) {
        operation.withLock {
            // A resumed request requires the stored intent to match already; otherwise begin
            // records it first.
            if (resuming) storage { check(intent(target.environment) == target) } else begin(target)
            var backendAccepted = false
            try {
                val current = session.state.value.userId
                // Refuses to delete a different signed-in account; as an ApiError.Server, this
                // also drops a freshly begun intent.
                if (current != target.userId) throw ApiError.Server(ApiError.Code.UNAUTHORIZED)
                session.deleteAccount {
                    // Set before confirm, so a failure inside confirm or finish never cancels an
                    // intent the backend already accepted.
                    backendAccepted = true
                    confirm(target)
                    finish()
                }
            } catch (error: ApiError) {
                // Only a definite rejection drops the stored intent; gateway errors leave it for a retry
                if (!resuming && !backendAccepted && (error is ApiError.Server ||
                        (error is ApiError.Unexpected && error.httpStatus != null &&
                            error.httpStatus !in setOf(502, 503, 504)))) {
                    // For example, Unexpected with status 400 cancels here, while 503 or a null
                    // status keeps the intent.
                    cancelIntent(target)
                }
                throw error
            }
        }
    }

    suspend fun cancelIfActive(target: Target, session: Session) = withContext(NonCancellable) {
        operation.withLock {
            storage { check(intent(target.environment) == target) }
            // Checks the user id returned by session.me() before dropping the intent.
            if (session.me().userId != target.userId) throw ApiError.Server(ApiError.Code.UNAUTHORIZED)
            cancelIntent(target)
        }
    }

    suspend fun keepAndSignOut(target: Target) = withContext(NonCancellable) {
        operation.withLock {
            storage { check(intent(target.environment) == target) }
            // Tokens are cleared before the intent is dropped, so the user is signed out even if
            // removal then fails.
            KeystoreTokenStore(context, target.environment).clear()
            cancelIntent(target)
        }
    }

    suspend fun deleteByChoice(target: Target, finish: suspend () -> Unit) = withContext(NonCancellable) {
        operation.withLock {
            storage { check(intent(target.environment) == target) }
            // Confirms locally without any backend call.
            confirm(target)
            finish()
        }
    }

    fun confirm(target: Target) {
        confirmed = target
        // A failed write is ignored; the in-memory target still lets finish run in this process.
        try { mark(target) } catch (_: ApiError.Storage) {}
    }

    private fun Target.encode() = JSONObject()
        .put("environment", environment)
        .put("user_id", userId)
        .toString()

    private fun String.decode() = JSONObject(this).let {
        Target(it.getString("environment"), it.getLong("user_id"))
    }

    fun mark(target: Target) {
        storage {
            val request = prefs.edit().putString("pending_deletion", target.encode())
            // Writing pending_deletion and removing the intent share one commit, so neither key is
            // lost on its own.
            if (intent(target.environment) == target) request.remove("deletion_intent")
            check(request.commit())
            if (unresolved == target) unresolved = null
        }
    }

    suspend fun finish(stopServices: suspend (Target) -> Unit) = withContext(
        NonCancellable + Dispatchers.IO
    ) {
        mutex.withLock {
            // Prefers the in-memory confirmation and otherwise resumes a persisted pending
            // deletion, returning quietly when there is none.
            val target = confirmed ?: storage {
                prefs.getString("pending_deletion", null)?.decode()
            } ?: return@withContext
            confirmed = target
            storage { stopServices(target) }
            storage {
                val root = File(context.filesDir, "Accounts").toPath()
                val base = root.resolve(target.environment)
                // Stops if the root or environment folder is a symlink; the account folder itself
                // is tested without following links.
                check(!Files.isSymbolicLink(root) && !Files.isSymbolicLink(base))
                val allocation = base.resolve(target.userId.toString())
                if (Files.exists(allocation, LinkOption.NOFOLLOW_LINKS)) {
                    // Remove the account's directory tree bottom-up
                    Files.walkFileTree(allocation, object : SimpleFileVisitor<Path>() {
                        override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                            Files.delete(file)
                            return FileVisitResult.CONTINUE
                        }

                        override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                            // Errors abort the walk, leaving pending_deletion set for a later
                            // finish call.
                            if (exc != null) throw exc
                            Files.delete(dir)
                            return FileVisitResult.CONTINUE
                        }
                    })
                }
                val edit = prefs.edit().remove("pending_deletion")
                    .putBoolean("deleted_${target.environment}", true)
                if (intent(target.environment) == target) edit.remove("deletion_intent")
                check(edit.commit())
                KeystoreTokenStore(context, target.environment).clear()
                // Cleared only after every step succeeded, so any failure keeps confirmed set for
                // a retry.
                confirmed = null
                if (unresolved == target) unresolved = null
            }
        }
    }

    /**
     * Every exception from the block, ApiError and CancellationException included, becomes
     * ApiError.Storage without its cause.
     */
    private inline fun <T> storage(block: () -> T): T =
        try { block() } catch (_: Exception) { throw ApiError.Storage() }
}
