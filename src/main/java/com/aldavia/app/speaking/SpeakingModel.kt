/*
 * Keeps the speaking-practice screen state: the scene catalog, the stored practice records, viewed
 * and opened dialog ids, offline flags and the daily quota percent. refresh loads the stored data
 * once and then fetches the catalog with an etag. The wrapped api records any dialog the server
 * reports as not_found, and that dialog is then filtered out of the in-memory catalog and the
 * cached one. record, score and category write practice results through ScenePracticeStore.update
 * and replace data with the returned value.
 */
package com.aldavia.app.speaking

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.aldavia.domain.ContractJson
import com.aldavia.domain.DialogProgress
import com.aldavia.domain.PracticeScore
import com.aldavia.domain.QuotaPercent
import com.aldavia.domain.SceneCompletion
import com.aldavia.domain.SceneDialog
import com.aldavia.domain.ScenePracticeData
import com.aldavia.domain.SceneRules
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.SpeakingCatalog
import com.aldavia.network.ReplyEvent
import com.aldavia.network.ReplyRequest
import com.aldavia.network.SpeakApi
import com.aldavia.network.SpeakFailure
import com.aldavia.network.SpeakHint
import com.aldavia.network.SpeakMessage
import com.aldavia.network.SpeakReview
import com.aldavia.network.SpeakSession
import com.aldavia.persistence.CachedScenes
import com.aldavia.persistence.ProgressStore
import com.aldavia.persistence.SceneCatalogStore
import com.aldavia.persistence.ScenePracticeStore
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * fetchQuota returns the remaining quota as the server reports it, plus the reset instant; either
 * part may be null.
 */
class SpeakingModel(
    api: SpeakApi,
    private val records: ScenePracticeStore,
    private val catalogs: SceneCatalogStore,
    val clock: Clock,
    private val fetchQuota: suspend () -> Pair<Int?, Instant?>,
) {
    /**
     * Optional; when set, record notifies it once for each newly completed session.
     */
    var progress: ProgressStore? = null

    /**
     * Dialog ids the server answered with not_found; every catalog passed through available()
     * loses these dialogs.
     */
    private val missingDialogs = mutableSetOf<String>()

    // Scene requests that report a missing dialog drop it from the catalog.
    val api: SpeakApi = object : SpeakApi by api {
        // Reply errors arrive as events, not exceptions, so a not_found event is rethrown for
        // sceneRequest to catch; other error events are still emitted.
        override fun reply(request: ReplyRequest, session: SpeakSession): Flow<ReplyEvent> = flow {
            sceneRequest(request.dialogId) {
                api.reply(request, session).collect { event ->
                    if (event is ReplyEvent.Error && event.code == "not_found") {
                        throw SpeakFailure(event.code, event.scope, event.retryAfter)
                    }
                    emit(event)
                }
            }
        }

        override suspend fun hint(
            dialogId: String,
            history: List<SpeakMessage>,
            task: Int,
            session: SpeakSession,
        ): SpeakHint = sceneRequest(dialogId) { api.hint(dialogId, history, task, session) }

        override suspend fun review(
            dialogId: String,
            lines: List<String>,
            session: SpeakSession,
        ): SpeakReview = sceneRequest(dialogId) { api.review(dialogId, lines, session) }
    }

    /**
     * For example, if missingDialogs holds "d2", a scene with dialogs d1, d2 and d3 becomes d1 and
     * d3; the scene stays even if it ends up with no dialogs.
     */
    private fun SpeakingCatalog.available(): SpeakingCatalog =
        copy(scenes = scenes.map { scene ->
            scene.copy(dialogs = scene.dialogs.filterNot { it.id in missingDialogs })
        })

    /**
     * Always rethrows the failure; a not_found with a non-null id is first recorded and pruned
     * from both catalogs. Mutex is not reentrant, so this must not run inside refresh's lock.
     */
    suspend fun <T> sceneRequest(id: String?, block: suspend () -> T): T {
        try {
            return block()
        } catch (failure: SpeakFailure) {
            if (failure.code != "not_found" || id == null) throw failure
            mutex.withLock {
                missingDialogs += id
                catalog = catalog?.available()
                // The stored copy keeps its etag, so a later not-modified response still serves
                // the pruned catalog after a restart.
                val stored = catalogs.load()
                if (stored != null) catalogs.save(stored.copy(catalog = stored.catalog.available()))
            }
            throw failure
        }
    }

    var data by mutableStateOf(ScenePracticeData())
        private set

    /**
     * Null until refresh loads it from storage; while null, hasUnseenPublications is false and
     * initializeVisit may seed it.
     */
    var viewedDialogs: Set<String>? by mutableStateOf(null)
        private set

    var opened: Set<String> by mutableStateOf(emptySet())
        private set

    var offline: Boolean by mutableStateOf(false)
        private set

    var catalogAbsent: Boolean by mutableStateOf(false)
        private set

    var loaded: Boolean by mutableStateOf(false)
        private set

    /**
     * True when the catalog holds any dialog id missing from the viewed set, e.g. viewed {a} and
     * catalog dialogs a and b gives true.
     */
    val hasUnseenPublications: Boolean
        get() {
            val seen = viewedDialogs ?: return false
            val current = catalog ?: return false
            return current.scenes.any { scene -> scene.dialogs.any { it.id !in seen } }
        }

    var catalog: SpeakingCatalog? by mutableStateOf(null)
        private set

    var percent: Int? by mutableStateOf(null)
        private set

    var resetsAt: Instant? by mutableStateOf(null)
        private set

    /**
     * Serializes refresh and the missing-dialog updates so catalog and cache are not rewritten at
     * once.
     */
    private val mutex = Mutex()

    val today: LocalDate get() = LocalDate.now(clock)

    suspend fun visitHome() {
        val home = catalog ?: return
        // Adds the current catalog's ids to the viewed set; ids seen before are kept even if they
        // left the catalog.
        val current = viewedDialogs.orEmpty() + home.scenes.flatMap { it.dialogs }.map { it.id }
        viewedDialogs = current
        try {
            catalogs.markViewed(current)
        } catch (expected: CancellationException) {
            throw expected
        } catch (ignored: Exception) {
            // Persisting is best-effort; the in-memory set is already updated.
        }
    }

    private suspend fun initializeVisit() {
        // Only the first visit after loading marks everything viewed, so a fresh install shows no
        // unseen badge.
        if (viewedDialogs == null && catalog != null) visitHome()
    }

    suspend fun refresh(includeQuota: Boolean = true, allowNetwork: Boolean = true) {
        mutex.withLock {
            // Storage is read only on the first call; later calls reuse the in-memory values.
            if (!loaded) {
                data = records.load()
                viewedDialogs = catalogs.viewed()
                opened = catalogs.opened()
                catalog = catalogs.load()?.catalog
                loaded = true
            }
            // Local-only refresh leaves offline, catalogAbsent and the quota untouched.
            if (!allowNetwork) {
                initializeVisit()
                return@withLock
            } else try {
            val cached = catalogs.load()
            // Sends the cached etag so the server can answer not modified, which keeps the current
            // catalog.
            val response = api.scenes(cached?.etag)
            if (!response.notModified) {
                val next = ContractJson.json.decodeFromJsonElement(
                    SpeakingCatalog.serializer(),
                    requireNotNull(response.body),
                ).available()
                catalog = next
                catalogs.save(CachedScenes(response.etag, next))
            }
            offline = false
            catalogAbsent = false
            } catch (expected: CancellationException) {
                throw expected
            } catch (failure: Exception) {
                // A not_found means no catalog exists, not a network problem, so exactly one of
                // the two flags is set.
                catalogAbsent = failure is SpeakFailure && failure.code == "not_found"
                offline = !catalogAbsent
            }
            initializeVisit()
            // Quota is fetched while still holding the lock, after the catalog work.
            if (includeQuota) refreshQuota()
        }
    }

    suspend fun refreshQuota() {
        try {
            val (remaining, reset) = fetchQuota()
            // A null remaining keeps the previous percent, but resetsAt is replaced even with
            // null.
            if (remaining != null) quota(remaining)
            resetsAt = reset
        } catch (expected: CancellationException) {
            throw expected
        } catch (ignored: Exception) {
            // The previous quota stays when fetching fails.
        }
    }

    fun quota(value: Int) {
        percent = QuotaPercent.fromServer(value)
    }

    fun failure(failure: SpeakFailure) {
        // Only the speak daily limit zeroes the percent; other failures leave it.
        if (failure.code == "daily_limit" && failure.scope == "speak") percent = 0
    }

    suspend fun category(id: String) {
        // Unseen dialogs of the category are computed against an empty set and merged into the
        // stored set; with no catalog nothing is added.
        val seen = catalog?.let { SceneRules.unseenCategoryDialogs(it, id, today, emptySet()) }.orEmpty()
        data = records.update {
            it.copy(category = id, seenCategoryDialogs = it.seenCategoryDialogs + seen)
        }
    }

    suspend fun open(id: String) {
        catalogs.markOpened(id)
        opened = opened + id
    }

    suspend fun record(
        dialog: SceneDialog,
        session: String,
        tasks: Int,
        stars: Int,
        scores: List<SentenceScore>,
        rounds: Int = 0,
    ) {
        // Read from the in-memory data before the update, so it decides whether progress is
        // notified.
        val firstCompletion = session !in data.sessions
        data = records.update { current ->
            if (session in current.sessions) return@update current
            val progress = current.dialogs[dialog.id] ?: DialogProgress()
            current.copy(
                dialogs = current.dialogs + (dialog.id to DialogProgress(
                    true,
                    completed = progress.completed || tasks == 3,
                    bestStars = maxOf(progress.bestStars, stars),
                )),
                scores = current.scores + scores.map { score ->
                    PracticeScore(
                        day = today.toString(),
                        dialogId = dialog.id,
                        mode = "scene",
                        overall = score.overall,
                        phones = score.words.flatMap { it.phones },
                    )
                },
                sessions = current.sessions + (session to today.toString()),
                completions = current.completions + (session to SceneCompletion(
                    day = today.toString(),
                    dialogId = dialog.id,
                    rounds = rounds,
                    stars = stars,
                )),
            )
        }
        // Runs after the store update and only when the session was new before it.
        progress?.takeIf { firstCompletion }?.scene(today, stars)
    }

    /**
     * Appends one score with the given mode; dialogId may be null for practice outside a dialog.
     */
    suspend fun score(dialogId: String?, mode: String, score: SentenceScore) {
        data = records.update {
            it.copy(scores = it.scores + PracticeScore(
                day = today.toString(),
                dialogId = dialogId,
                mode = mode,
                overall = score.overall,
                phones = score.words.flatMap { word -> word.phones },
            ))
        }
    }

    suspend fun close() = records.close()
}
