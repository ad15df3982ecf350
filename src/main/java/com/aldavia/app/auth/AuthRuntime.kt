/*
 * Builds the app's network stack once at startup and then serves the config's notice until the
 * user dismisses it. The create method loads the remote config while a route probe runs at the
 * same time. It then connects one HTTP client, pinned to a bundled CA, to the auth, session, main
 * and telemetry APIs. The same preferences file holds both the cached config JSON and the digests
 * of dismissed notices.
 */
package com.aldavia.app.auth

import android.content.Context
import com.aldavia.app.R
import com.aldavia.network.ApiRoute
import com.aldavia.network.AppConfig
import com.aldavia.network.AuthApi
import com.aldavia.network.ConfigCache
import com.aldavia.network.Http
import com.aldavia.network.HttpAldaViaApi
import com.aldavia.network.RemoteConfig
import com.aldavia.network.Session
import com.aldavia.network.TelemetryApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import java.io.InputStream
import java.security.MessageDigest

class AuthRuntime private constructor(
    val session: Session,
    val api: AuthApi,
    val ai: HttpAldaViaApi,
    val telemetryApi: TelemetryApi,
    val config: AppConfig,
    val environment: String,
    context: Context,
) {
    /**
     * The file name must match the one used in create, where key "json" holds the config and
     * "dismissed" holds notice digests.
     */
    private val prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)

    fun notice(): String? {
        val notice = config.notice
        val dismissed = prefs.getStringSet("dismissed", emptySet()).orEmpty()
        // Matching is by digest of the text, so a changed notice appears again even after an
        // earlier one was dismissed. A blank notice yields null.
        return notice.takeIf { it.isNotBlank() && digest(it) !in dismissed }
    }

    fun dismissNotice() {
        // Kotlin's + builds a new set, so the set returned by getStringSet is never modified in
        // place. The write is applied asynchronously.
        prefs.edit().putStringSet("dismissed", prefs.getStringSet("dismissed", emptySet()).orEmpty() + digest(config.notice)).apply()
    }

    companion object {
        suspend fun create(context: Context, mode: String): AuthRuntime {
            val prefs = context.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
            // Adapter that lets RemoteConfig keep its last loaded JSON in preferences.
            val cache =
                object : ConfigCache {
                    override fun read(): String? = prefs.getString("json", null)

                    override fun write(value: String) {
                        prefs.edit().putString("json", value).apply()
                    }
                }
            val config =
                coroutineScope {
                    // Starts probing alongside the config load so the two waits overlap.
                    // System properties aldavia.apiBase / aldavia.overseasApiBase replace the built-in bases.
                    val home = System.getProperty("aldavia.apiBase") ?: "https://203.0.113.1"
                    val route = async { ApiRoute.probe(home, System.getProperty("aldavia.overseasApiBase") ?: "https://203.0.113.2") }
                    val remote = RemoteConfig(home, cache).load()
                    // The probed route only replaces the base while the remote config still points at the default one.
                    if (!ApiRoute.sameBase(remote.apiBase, home)) {
                        // Without cancel, coroutineScope would still wait for the unused probe to
                        // finish before returning.
                        route.cancel()
                        remote
                    } else {
                        remote.copy(apiBase = route.await())
                    }
                }
            // use closes the raw stream after the whole file is read into bytes.
            val pinnedCa =
                context.resources
                    .openRawResource(R.raw.aldavia_ca)
                    .use(InputStream::readBytes)
            val http =
                Http.forApi(
                    config.apiBase,
                    "0.3.0",
                    false,
                    pinnedCa,
                )
            val api = AuthApi(http)
            // Tokens are stored per mode, and the same value becomes environment.
            val session = Session(api, KeystoreTokenStore(context, mode))
            return AuthRuntime(session, api, HttpAldaViaApi(http, session), TelemetryApi(http, session), config, mode, context)
        }

        private fun digest(value: String): String {
            val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
            // Lowercase hex, two characters per byte, so a byte of -1 becomes "ff" and a SHA-256
            // digest gives 64 characters.
            return bytes.joinToString("") { "%02x".format(it) }
        }
    }
}
