package com.aldavia.app

import android.content.Context
import com.aldavia.media.PronunciationAssessor
import com.aldavia.network.HttpAldaViaApi
import com.aldavia.network.AldaViaApi
import com.aldavia.persistence.DiaryStore
import com.aldavia.persistence.WordPrefsStore
import java.time.Instant

/**
 * The app's single backend wiring point.
 *
 * This build always uses the server backend. The mock scene catalogue, the mock
 * assessor and the demo-diary seeder are stubs that throw if ever called, and the
 * telemetry hooks do nothing.
 */
internal object AppBackend {

    /** Scene overrides accepted from launch extras; empty in this build. */
    val mockScenes: List<String> = emptyList()

    /** Always the server backend, never mock. */
    fun mode(context: Context): String = "server"

    /**
     * Throws IllegalStateException on every call; since mode always returns "server", no caller
     * should reach this.
     */
    fun mockApi(scene: String): AldaViaApi = error("Mock is unavailable in release")

    /**
     * Throws the same way as mockApi, so there is no offline speaking assessor in this build.
     */
    fun speakingAssessor(): PronunciationAssessor = error("Mock is unavailable in release")

    // Only the HTTP API reports a speaking quota; anything else, or no answer, gives nulls.
    suspend fun speakingQuota(api: AldaViaApi?): Pair<Int?, Instant?> =
        (api as? HttpAldaViaApi)?.speakingQuota() ?: (null to null)

    /**
     * Takes the timing and discards it.
     */
    fun firstFrame(ms: Long) { /* no-op in this build */ }

    fun telemetryWrite(nanos: Long) { /* no-op in this build */ }

    /**
     * Throws before touching diary or prefs, so nothing is seeded or partly written.
     */
    suspend fun seedDemo(
        diary: DiaryStore,
        prefs: WordPrefsStore,
        read: (String) -> ByteArray?,
        now: Instant,
    ): Unit = error("Demo is unavailable in release")
}
