package com.aldavia.app

import android.content.Context
import android.util.Log

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf

import com.aldavia.app.speaking.SpeakingDiagnostics
import com.aldavia.app.speaking.SpeakingModel
import com.aldavia.app.speaking.TalkPageSession
import com.aldavia.app.telemetry.TelemetryRuntime
import com.aldavia.domain.Accent
import com.aldavia.domain.Archive
import com.aldavia.domain.DayProgress
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.WordStatus
import com.aldavia.domain.progress
import com.aldavia.media.AudioFocus
import com.aldavia.media.AudioRecorder
import com.aldavia.media.ClipPlayer
import com.aldavia.media.CloudSpeechSynthesizer
import com.aldavia.media.PlaybackFocus
import com.aldavia.media.Recording
import com.aldavia.media.SilentRecorder
import com.aldavia.media.SpeechRouter
import com.aldavia.media.SpeechSynthesizer
import com.aldavia.media.SystemAudioRecorder
import com.aldavia.media.SystemSpeechSynthesizer
import com.aldavia.media.WordAudioCache
import com.aldavia.media.WordAudioPlayer
import com.aldavia.network.AldaViaApi
import com.aldavia.network.SpeakApi
import com.aldavia.persistence.CoachStore
import com.aldavia.persistence.DailyWordCache
import com.aldavia.persistence.DailyWordStore
import com.aldavia.persistence.DiaryStore
import com.aldavia.persistence.DifficultyStore
import com.aldavia.persistence.FileDiaryStore
import com.aldavia.persistence.FileWordPrefsStore
import com.aldavia.persistence.LocalProfile
import com.aldavia.persistence.LookupCache
import com.aldavia.persistence.PhotoAttempts
import com.aldavia.persistence.ProfileStore
import com.aldavia.persistence.ProgressStore
import com.aldavia.persistence.SceneCatalogStore
import com.aldavia.persistence.ScenePracticeStore
import com.aldavia.persistence.TalkStore
import com.aldavia.persistence.WordPrefsStore

import java.io.File
import java.io.InputStream
import java.time.Clock
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Per-account services and the observable state the UI reads from them.
 */
class AppServices(
    val api: AldaViaApi,
    val speech: SpeechRouter,
    val diary: DiaryStore,
    val wordPrefs: WordPrefsStore,
    val flags: AppFlags = AppFlags(),
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    val recorder: AudioRecorder = SilentRecorder(File(System.getProperty("java.io.tmpdir")!!)),
    val clips: ClipPlayer? = null,
    private var demoPhotos: ((String) -> ByteArray?)? = null,
    val profileStore: ProfileStore? = null,
    val lookupCache: LookupCache? = null,
    val difficultyStore: DifficultyStore? = null,
    val talkStore: TalkStore? = null,
    val wordSpeech: CloudSpeechSynthesizer? = null,
    val photoAttempts: PhotoAttempts = PhotoAttempts(),
) {
    var coachStore: CoachStore? = null
        private set
    var dailyWordCache: DailyWordCache? = null
        private set
    var dailyWords: DailyWordStore? = null
        private set
    private var loaded = false
    var progressStore: ProgressStore? = null
        private set
    var telemetry: TelemetryRuntime? = null
    /** Present only when the API implements [SpeakApi]. */
    var speaking: SpeakingModel? = null
        private set
    /**
     * Set only under storageLock, so no storage block is midway when it flips.
     */
    private var closed = false

    /** One instance for the whole composition — see [ArchiveNav]. */
    val navigation = ArchiveNav()

    var sceneReviewVisible by mutableStateOf(false)

    /** Current day in Asia/Shanghai. */
    var beijingToday by mutableStateOf(LocalDate.now(ZoneId.of("Asia/Shanghai")))
        private set

    /** Open talk sessions keyed by session id. */
    val talkSessions = mutableMapOf<Long, TalkPageSession>()

    /** Null until loaded, or when the read failed. */
    var profile by mutableStateOf<LocalProfile?>(null)
        private set
    /** A failed read is different from a missing profile. */
    var profileError by mutableStateOf(false)
        private set
    val photos = PhotoCache(diary)

    var entries by mutableStateOf(emptyList<DiaryEntry>())
        internal set
    var known by mutableStateOf<Set<String>>(emptySet())
        internal set

    /** Built from the two observations above; readers never see a mix. */
    val archive by derivedStateOf { Archive(entries, known) }

    var toast by mutableStateOf<String?>(null)

    /** Callers in other screens set the toast through this; null clears it. */
    @JvmName("showToast")
    fun setToast(message: String?) { toast = message }

    @JvmName("showSceneReview")
    fun setSceneReviewVisible(visible: Boolean) { sceneReviewVisible = visible }

    /**
     * Holds the ids of entries that were present when the diary loaded.
     */
    internal val savedPhotoIds = mutableSetOf<UUID>()

    /** Derived values, recomputed on each read. */
    val today: DayProgress get() = entries.progress(Instant.now())
    val savedPosterCount get() = entries.count { it.savedPoster }

    /** Moves the calendar to the new day unless the user has picked another one. */
    fun refreshCalendar() {
        // Prefer the speaking model's clock; otherwise use the device time in Asia/Shanghai.
        val canonicalToday = speaking?.today ?: LocalDate.now(ZoneId.of("Asia/Shanghai"))
        // Only a calendar still showing the previous day follows the change.
        if (navigation.day == beijingToday) navigation.day = canonicalToday
        beijingToday = canonicalToday
    }

    /** Reports the number of words seen (archive plus favourites) and the mastered ones. */
    suspend fun updateVocabularyProgress() {
        val archive = archive
        val favorites = dailyWords?.load()?.favorites.orEmpty()
        progressStore?.vocabulary(
            beijingToday,
            (archive.words.keys + favorites.keys).size,
            archive.words.filterValues { it.status == WordStatus.MASTERED }.keys,
        )
    }

    fun entry(id: UUID) = entries.firstOrNull { it.id == id }

    /** Replaces the entry with the same id, or appends it. */
    fun put(entry: DiaryEntry) {
        // Once closed, updates are dropped silently instead of refilling the cleared state.
        if (closed) return
        // A replaced entry keeps its position; a new id goes at the end.
        entries = entries
            .indexOfFirst { it.id == entry.id }
            .takeIf { it >= 0 }
            ?.let { entries.toMutableList().also { list -> list[it] = entry } }
            ?: (entries + entry)
    }

    /** Memory is updated first; the disk write is best effort. */
    suspend fun save(entry: DiaryEntry, photoJpeg: ByteArray? = null) {
        withStorage {
            put(entry)
            bestEffort { saveEntry(entry, photoJpeg) }
        }
    }

    /** Memory is updated first; the disk delete is best effort. */
    suspend fun delete(id: UUID) {
        withStorage {
            entries = entries.filter { it.id != id }
            bestEffort { DeleteEntryAction(this, id)() }
        }
    }

    /** "Saved" is claimed only after the poster file has actually been written. */
    suspend fun savePoster(entry: DiaryEntry): Boolean = withStorage {
        (bestEffort { savePosterEntry(entry) } == true).also { if (it) put(entry) }
    }

    suspend fun setKnown(key: String, isKnown: Boolean) {
        withStorage {
            // Unlike save, memory changes only after the write succeeds; a failed write leaves
            // known unchanged.
            if (bestEffort {
                wordPrefs.saveKnown(if (isKnown) known + key else known - key)
                true
            } == true) known = if (isKnown) known + key else known - key
        }
    }

    /** Keeps the previous profile when the save fails. */
    suspend fun updateProfile(nickname: String, avatar: String): Boolean = withStorage {
        val current = profile
        // The untrimmed nickname is validated, then stored trimmed.
        if (current == null || !LocalProfile.validNickname(nickname)) return@withStorage false
        val updated = current.copy(nickname = nickname.trim(), avatar = avatar)
        if (bestEffort {
            // With no profile store, the block still yields true, so the change is kept in memory
            // only.
            profileStore?.save(updated)
            true
        } == true) {
            profile = updated
            true
        } else false
    }

    suspend fun loadProfile() = withStorage {
        profileError = false
        profile = bestEffort { profileStore?.loadOrCreate() }
        // The flag is true whenever no profile was obtained, including when there is no store.
        profileError = profile == null
        // With no entries loaded yet, this returns without saving anything.
        rememberFirstPhoto()
    }

    /** Records the day of the earliest diary entry if the profile has none yet. */
    internal suspend fun rememberFirstPhoto() {
        val current = profile ?: return
        if (current.firstPhotoDay != null) return
        val first = entries.minOfOrNull { it.createdAt } ?: return
        val updated = current.copy(
            firstPhotoDay = first.atZone(LocalProfile.BEIJING).toLocalDate().toString(),
        )
        if (bestEffort {
            profileStore?.save(updated)
            true
        } == true) profile = updated
    }

    /** Loads once per instance. */
    suspend fun loadDiary() = withStorage {
        // loaded is set only at the end, so a call that throws partway is retried in full next
        // time.
        if (loaded) return@withStorage
        demoPhotos?.let {
            // Cleared before seeding, so demo data is seeded at most once per instance, even if
            // seeding throws.
            demoPhotos = null
            AppBackend.seedDemo(diary, wordPrefs, it, speaking?.clock?.instant() ?: Instant.now())
        }
        loadDiaryData()
        savedPhotoIds += entries.map { it.id }
        progressStore?.migrate(entries, known, beijingToday)
        dailyWords?.load()
        updateVocabularyProgress()
        loaded = true
    }

    /**
     * Stops clip playback, then speaks with the cloud voice when it is installed,
     * otherwise with system speech.
     */
    suspend fun speak(text: String, source: Any? = null, slow: Boolean = false, accent: Accent = Accent.UK, speed: Double = if (slow) 0.7 else 1.0) {
        // Clip playback stops first, so a clip and speech never overlap.
        clips?.stop()
        wordSpeech?.let {
            it.speakSentence(text, source, slow, accent, speed)
            return
        }
        // The fallback gets only a slow flag, with accent dropped. Speed 0.7 counts as slow; 1.0
        // does not.
        speech.speakWordFallback(text, source, speed < 1)
    }

    /** Same as [speak], for a single word. */
    suspend fun speakWord(text: String, source: Any? = null) {
        clips?.stop()
        wordSpeech?.let {
            it.speak(text, source)
            return
        }
        speech.speakWordFallback(text, source)
    }

    fun stopSpeech() {
        wordSpeech?.stop()
        speech.stop()
    }

    /** One talker at a time — other audio stops before the recording plays. */
    suspend fun play(recording: Recording) {
        PlaybackFocus.stop()
        speech.stop()
        clips?.play(recording.file)
    }

    /** Stops speech and talk sessions, then closes the stores in the background and cancels the scope. */
    fun shutdown() {
        wordSpeech?.stop()
        speech.shutdown()
        talkSessions.values.forEach(TalkPageSession::close)
        talkSessions.clear()
        scope.launch {
            lookupCache?.close()
            difficultyStore?.close()
            talkStore?.close()
            progressStore?.close()
            dailyWords?.close()
            speaking?.close()
            recorder.cancel()
            clips?.stop()
            photos.clear()
        }.invokeOnCompletion { scope.cancel() }
    }

    /**
     * Shuts down and waits for the scope's jobs to finish; storage calls made
     * afterwards fail with [CancellationException].
     */
    suspend fun shutdownAndJoin() = withContext(NonCancellable) {
        // Main.immediate runs at once when already on the main thread instead of posting to it.
        withContext(Dispatchers.Main.immediate) { stopSpeechAndSessions() }
        // Waits for every job in the scope. Cancelling may stop the close block launched by
        // shutdown before it runs, which is why the closes below are repeated here.
        scope.coroutineContext[Job]?.cancelAndJoin()
        // After in-flight storage has finished, refuse any later storage work.
        storageLock.withLock { closed = true }
        lookupCache?.close()
        difficultyStore?.close()
        talkStore?.close()
        progressStore?.close()
        dailyWords?.close()
        speaking?.close()
        recorder.cancel()
        clips?.stop()
        photos.clear()
        entries = emptyList()
        known = emptySet()
    }

    private val storageLock = Mutex()

    /**
     * Every storage operation runs under one Mutex, so loads, saves and shutdown never interleave.
     * The Mutex is not reentrant, so code already inside a block must not call withStorage again.
     */
    private suspend fun <T> withStorage(block: suspend () -> T): T = storageLock.withLock {
        // This is the coroutine cancellation type, so a caller's coroutine ends as cancelled
        // rather than failed once shutdownAndJoin has marked the services closed.
        if (closed) throw CancellationException("Account services closed")
        block()
    }

    companion object {
        /**
         * Account roots live under the files directory. Anonymous test and demo
         * runs get a fresh cache root each time.
         */
        fun make(
            context: Context,
            flags: AppFlags,
            userId: Long? = null,
            environment: String = "mock",
            api: AldaViaApi? = null,
            clock: Clock? = null,
        ): AppServices {
            // A given userId must be positive, and environment is one of the three names, since
            // both become path segments.
            require(userId == null || userId > 0)
            require(environment in setOf("mock", "local", "server"))
            val root = when {
                userId != null -> File(context.filesDir, "Accounts/$environment/$userId")
                flags.uiTesting || flags.demoDiary -> {
                    // Remove earlier run roots so only the current one is kept.
                    context.cacheDir.listFiles { file -> file.name.startsWith("run-") }?.forEach(File::deleteRecursively)
                    File(context.cacheDir, "run-${UUID.randomUUID()}")
                }
                else -> File(context.filesDir, "Mock")
            }
            val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
            val backendApi = api ?: (
                userId?.let { error("Authenticated API required") } ?: AppBackend.mockApi(flags.mockScene)
            )
            val systemSpeech = SystemSpeechSynthesizer(context)
            val wordSpeech = CloudSpeechSynthesizer(
                client = WordAudioClient(backendApi),
                cache = WordAudioCache(File(context.cacheDir, "word-audio")),
                player = WordAudioPlayer(AudioFocus(context)),
                fallback = SpeechSynthesizerAdapter(systemSpeech),
                sentenceClient = SentenceAudioFunction(backendApi)::invoke,
                sentenceFallback = WordFallbackFunction(systemSpeech)::invoke,
            )
            val services = AppServices(
                api = backendApi,
                speech = SpeechRouter(systemSpeech),
                diary = FileDiaryStore(File(root, "Diary")),
                wordPrefs = FileWordPrefsStore(File(root, "WordPrefs.json")),
                wordSpeech = wordSpeech,
                lookupCache = LookupCache(File(root, "Lookup.json")),
                difficultyStore = DifficultyStore(File(root, "Difficulty.json")),
                talkStore = TalkStore(File(root, "Talk")),
                profileStore = ProfileStore(File(root, "Profile.json")),
                photoAttempts = PhotoAttempts(File(root, "PhotoAttempts.properties")),
                flags = flags,
                scope = scope,
                recorder = if (flags.uiTesting) SilentRecorder(context.cacheDir) else SystemAudioRecorder(context, scope),
                clips = ClipPlayer(context),
                demoPhotos = if (userId == null && flags.demoDiary) {
                    { name -> context.readAsset("demo/demo-$name.jpg") }
                } else null,
            )
            // These stores are not constructor parameters and are set through the private setters
            // before services is returned.
            services.coachStore = CoachStore(File(root, "Coach.json"))
            services.progressStore = ProgressStore(File(root, "Progress"))
            services.dailyWords = DailyWordStore(File(root, "DailyWords"))
            // Daily vocabulary content is kept per environment, outside the
            // account root, so all accounts share it.
            services.dailyWordCache = DailyWordCache(File(context.filesDir, "DailyWords/$environment"))

            // Speaking practice needs an API that implements SpeakApi.
            (backendApi as? SpeakApi)?.let { speak ->
                val chosenClock = clock ?: if (flags.uiTesting) Clock.fixed(
                    Instant.parse("2026-11-03T04:00:00Z"),
                    ZoneId.of("Asia/Shanghai"),
                ) else Clock.system(ZoneId.of("Asia/Shanghai"))
                services.speaking = SpeakingModel(
                    api = SpeakingDiagnostics.api(speak),
                    records = ScenePracticeStore(File(root, "ScenePractice.json")),
                    catalogs = SceneCatalogStore(File(context.filesDir, "SpeakingContent/$environment")),
                    clock = chosenClock,
                    fetchQuota = SpeakingQuotaFunction(backendApi)::invoke,
                )
                // Wired before refreshCalendar so the calendar follows the speaking model's clock
                // from the start.
                services.speaking?.progress = services.progressStore
                services.refreshCalendar()
            }
            return services
        }
    }
}

/** 副作用兜底：失败只记日志并返回 null；取消须放行，故单独透传。 */
suspend fun <T> bestEffort(block: suspend () -> T): T? =
    try {
        // Swallowing cancellation here would let a cancelled coroutine keep running after this
        // call.
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Logs only the exception class name, so the message text never reaches the log.
        Log.w("aldaVia", "手账读写失败：${e.javaClass.simpleName}")
        null
    }

/** AppServices 在 Compose 树下的入口；未提供时读取即顺序错误，直接抛。 */
val LocalAppServices = staticCompositionLocalOf<AppServices> {
    error("AppServices 还没建：隐私政策同意之前不能用")
}

/**
 * 从资产里读出 [path] 的字节；读取失败（含资产缺失）返回 null。
 */
internal inline fun Context.readAsset(path: String): ByteArray? =
    runCatching { assets.open(path).use(InputStream::readBytes) }.getOrNull()
