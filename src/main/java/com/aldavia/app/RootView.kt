/*
 * Builds the app's root screen: a tab shell with one back stack per tab, a camera overlay that
 * slides up over the tabs, a toast, progress celebrations and a policy page. RootView owns the
 * selected tab, the capture flag, the system-bar tint and the open policy. It reads the shared
 * `nav` and services from LocalAppServices and derives a telemetry screen name from the active
 * tab's top route. TabStack maps each route on the active tab's stack to a NavEntry and turns
 * screen callbacks into pushes, pops and tab switches on that same `nav`. ToastHost shows
 * `s.toast` and clears it through `setToast(null)` after a fixed delay.
 */
package com.aldavia.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.ui.NavDisplay
import com.aldavia.app.account.AccountActions
import com.aldavia.app.account.AccountScreen
import com.aldavia.app.account.ProfileScreen
import com.aldavia.app.album.AlbumView
import com.aldavia.app.album.SceneDetailView
import com.aldavia.app.capture.CaptureScreen
import com.aldavia.app.photo.PhotoDetailView
import com.aldavia.app.poster.PosterScreen
import com.aldavia.app.privacy.PolicyPage
import com.aldavia.app.privacy.PolicyText
import com.aldavia.app.progress.DailyWordScreen
import com.aldavia.app.progress.ProgressCelebrations
import com.aldavia.app.progress.ProgressScreen
import com.aldavia.app.progress.WeeklySummaryScreen
import com.aldavia.app.speaking.CoachScreen
import com.aldavia.app.speaking.SceneDialogScreen
import com.aldavia.app.speaking.SceneList
import com.aldavia.app.speaking.SpeakingHome
import com.aldavia.app.speaking.TalkScreen
import com.aldavia.app.speaking.TalkSettingsScreen
import com.aldavia.app.telemetry.TelemetryScreen
import com.aldavia.app.today.TodayView
import com.aldavia.app.words.WordDetailView
import com.aldavia.designsystem.Tp
import java.time.Clock
import java.time.Duration
import java.time.ZoneId
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Callers may pass account actions and a notice. Without actions, a demo set is built again on
 * every recomposition, and its onPolicy opens the policy page held in local state.
 */
@Composable
fun RootView(
    account: AccountActions? = null,
    notice: String? = null,
    onDismissNotice: () -> Unit = {},
) {
    val s = LocalAppServices.current
    // Plain remember, unlike tab and capturing, so an open policy page does not survive activity
    // recreation.
    var policy: PolicyText? by remember { mutableStateOf(null) }
    var tab by rememberSaveable { mutableStateOf(RootTab.TODAY) }
    var capturing by rememberSaveable { mutableStateOf(false) }
    // Not saveable; openCapture sets it back to true each time the camera opens, and the camera
    // can change it through onCameraBackdropChange.
    var captureDark by remember { mutableStateOf(true) }   // dark system bars while the camera is showing

    val nav = s.navigation
    // Without caller-supplied account actions, fall back to a demo account whose actions only show a toast.
    val rowActions = account ?: AccountActions(
        onPolicy = { policy = it },
        onLogout = { s.setToast("当前为示例账号") },
        onDelete = { s.setToast("当前为示例账号") },
    )
    // last() throws on an empty list, so each tab's stack must always hold at least its root
    // entry.
    val currentRoute = nav.stack(tab).last().route
    // Name reported to telemetry, null while the camera covers everything. Example: on the ALBUM
    // tab at its root with nav.albumWords true, the name is "words"; with albumWords false it is
    // "scenes".
    val screen: String? = when {
        capturing -> null
        else -> {
            when (currentRoute) {
                ArchiveRoute.Root -> when (tab) {
                    RootTab.TODAY -> "today"
                    RootTab.ALBUM -> if (nav.albumWords) "words" else "scenes"
                    RootTab.SPEAKING -> "speak_home"
                    RootTab.ME -> "me"
                }
                ArchiveRoute.Profile -> "account"
                ArchiveRoute.TalkSettings, is ArchiveRoute.Talk -> "talk"
                ArchiveRoute.Progress -> "progress"
                ArchiveRoute.WeeklySummary -> "other"
                is ArchiveRoute.DailyWord -> "daily_word"
                is ArchiveRoute.Coach -> "speak"
                is ArchiveRoute.SpeakingDialog, is ArchiveRoute.SpeakingScene -> "scene"
                is ArchiveRoute.Photo -> "result"
                is ArchiveRoute.Scene -> "scenes"
                is ArchiveRoute.Word -> {
                    // The archive is checked first, so a key found both there and among daily-word
                    // favorites reports "words". A key found in neither also reports "words".
                    if (s.archive.words.containsKey(currentRoute.key)) {
                        "words"
                    } else if (s.dailyWords?.state?.value?.favorites.orEmpty().containsKey(currentRoute.key)) {
                        "daily_word"
                    } else {
                        "words"
                    }
                }
                is ArchiveRoute.Poster -> "poster"
            }
        }
    }
    // Receives the freshly derived name on every recomposition, including null during capture.
    TelemetryScreen(screen, s.telemetry)
    // Keyed on the notice text, so the same notice does not fire again until the value changes.
    LaunchedEffect(notice) { notice?.let { s.telemetry?.notice(it) } }
    // Entering the speaking tab counts as one home visit.
    LaunchedEffect(tab, s.speaking?.catalog) {
        if (tab == RootTab.SPEAKING) s.speaking?.visitHome()
    }
    // Opening the camera starts with dark system bars.
    val openCapture = { captureDark = true; capturing = true }

    // Keeps each tab's rememberSaveable state apart under the tab as key, so switching tabs and
    // back restores that tab's screen state.
    val saveableStateHolder = rememberSaveableStateHolder()
    // Runs once on first composition; diary and profile load one after the other in the same
    // coroutine.
    LaunchedEffect(Unit) {
        s.loadDiary()
        s.loadProfile()
    }
    // Refresh the calendar every Beijing midnight.
    LaunchedEffect(s) {
        // Each pass refreshes first, then sleeps until the next midnight after s.beijingToday. The
        // speaking clock is used when present, so the wait follows whatever clock that service
        // holds.
        while (isActive) {
            s.refreshCalendar()
            val clock = s.speaking?.clock ?: Clock.system(ZoneId.of("Asia/Shanghai"))
            val nextDay = s.beijingToday.plusDays(1)
                .atStartOfDay(ZoneId.of("Asia/Shanghai"))
                .toInstant()
            // The one-second floor stops a busy loop when now is already past nextDay, for example
            // when beijingToday has not moved on yet. Example: at 23:59:30 the wait is 30 000 ms;
            // at 00:00:05 with a stale date the wait is 1 000 ms and the loop refreshes again.
            delay(Duration.between(clock.instant(), nextDay).toMillis().coerceAtLeast(1_000))
        }
    }

    // Null when the host is not a ComponentActivity; then the system bars are never changed here.
    val activity = LocalActivity.current as? ComponentActivity
    LaunchedEffect(capturing, captureDark) {
        // Dark bars only while the camera shows and the camera reports a dark backdrop; otherwise
        // the light setting applies.
        activity?.enableAldaViaEdgeToEdge(capturing && captureDark)
    }

    // Children stack in order: tab content, tab bar, camera overlay, then the toast on top of all.
    Box(Modifier.fillMaxSize().background(Tp.bg)) {
        Box(
            Modifier.fillMaxSize().then(
                if (capturing) Modifier.clearAndSetSemantics { } else Modifier,
            ),
        ) {
            // Keyed by tab, so each tab keeps its own saved state inside the shared holder.
            saveableStateHolder.SaveableStateProvider(tab) {
                TabStack(
                    tab = tab,
                    nav = nav,
                    onCapture = openCapture,
                    account = rowActions,
                    notice = notice,
                    onDismissNotice = onDismissNotice,
                    onSelectTab = { target ->
                        nav.popToRoot(target)   // switching tabs resets the target tab's detail stack
                        tab = target
                    },
                )
            }
            // The tab bar shows only when the active tab is at its root; pushing any screen slides
            // it down and out over 200 ms.
            AnimatedVisibility(
                modifier = Modifier.align(Alignment.BottomCenter),
                visible = !nav.isPushed(tab),
                enter = slideInVertically(tween(200)) { it } + fadeIn(tween(200)),
                exit = slideOutVertically(tween(200)) { it } + fadeOut(tween(200)),
            ) {
                // Unlike onSelectTab inside the stacks, picking a tab here keeps that tab's
                // existing detail stack.
                TabBar(
                    selection = tab,
                    onSelect = { selectedTab ->
                        tab = selectedTab
                        // Selecting the profile tab refreshes the account.
                        if (selectedTab == RootTab.ME) rowActions.onRefresh()
                    },
                    onCapture = openCapture,
                )
            }
        }

        // The camera slides up from the bottom over 300 ms and covers the tabs and tab bar.
        AnimatedVisibility(
            visible = capturing,
            enter = slideInVertically(tween(300)) { it },
            exit = slideOutVertically(tween(300)) { it },
        ) {
            CaptureScreen(
                onClose = {
                    // Closing the camera always returns to the Today tab at its root.
                    capturing = false
                    tab = RootTab.TODAY
                    nav.backToToday()
                },
                onCameraBackdropChange = { captureDark = it },
                // A finished capture opens the coach screen on the current tab.
                onReady = { id -> capturing = false; nav.push(tab, ArchiveRoute.Coach(id)) },
            )
        }

        // The 110 dp bottom padding keeps the toast above the tab bar.
        ToastHost(
            message = s.toast,
            onDone = { s.setToast(null) },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 110.dp),
        )
    }

    // Progress celebrations wait while the camera, a policy page, talk or coach is showing, and inside a
    // scene dialog unless its review is visible.
    val suppressCelebrations = capturing ||
        policy != null ||
        currentRoute is ArchiveRoute.Talk ||
        currentRoute is ArchiveRoute.Coach ||
        (currentRoute is ArchiveRoute.SpeakingDialog && !s.sceneReviewVisible)
    // Opening the weekly summary pushes it onto the active tab's stack.
    ProgressCelebrations(
        safe = !suppressCelebrations,
        onSummary = { nav.push(tab, ArchiveRoute.WeeklySummary) },
    )

    // Closing the page clears policy, which also ends one of the conditions that hold back
    // celebrations.
    policy?.let { PolicyPage(it) { policy = null } }
}

/** One tab's back stack shown through NavDisplay. */
@Composable
private fun TabStack(
    tab: RootTab,
    nav: ArchiveNav,
    onCapture: () -> Unit,
    account: AccountActions,
    notice: String?,
    onDismissNotice: () -> Unit,
    onSelectTab: (RootTab) -> Unit,
) {
    val s = LocalAppServices.current
    // Entry content reads the latest account actions through this state, even when an entry's
    // content lambda was created with an earlier value.
    val state by rememberUpdatedState(account)
    // System back and predictive back pop the active tab's stack; other tabs' stacks are
    // untouched.
    NavDisplay(
        backStack = nav.stack(tab),
        onBack = { nav.pop(tab) },
        // Pushes slide in from the trailing edge while the previous screen drifts a third of the way out;
        // pops run in reverse.
        transitionSpec = {
            slideInHorizontally(tween(300)) { it } togetherWith slideOutHorizontally(tween(300)) { -it / 3 }
        },
        popTransitionSpec = {
            slideInHorizontally(tween(300)) { -it / 3 } togetherWith slideOutHorizontally(tween(300)) { it }
        },
        predictivePopTransitionSpec = { _ ->
            slideInHorizontally(tween(300)) { -it / 3 } togetherWith slideOutHorizontally(tween(300)) { it }
        },
        entryProvider = { route ->
            when (val pushedRoute = route.route) {
                // Every entry uses the route's serial as content key, so two entries of the same
                // route type, such as two Talk screens, keep separate state.
                ArchiveRoute.Root -> NavEntry(route, contentKey = route.serial) {
                    when (tab) {
                        // The root screen depends on the tab this stack belongs to.
                        RootTab.TODAY -> TodayView(
                            nav = nav,
                            notice = notice,
                            onDismissNotice = onDismissNotice,
                            onSpeaking = { onSelectTab(RootTab.SPEAKING) },
                        )
                        RootTab.ALBUM -> AlbumView(nav = nav)
                        RootTab.SPEAKING -> SpeakingHome(
                            onScene = { id ->
                                nav.push(tab, ArchiveRoute.SpeakingScene(id))
                            },
                            onDialog = { id ->
                                nav.push(tab, ArchiveRoute.SpeakingDialog(id))
                            },
                            onTalk = {
                                nav.push(tab, ArchiveRoute.Talk())
                            },
                            onTemporary = { nav.push(tab, ArchiveRoute.Talk(temporary = true)) },
                            onCoach = { id, autoStart ->
                                nav.push(tab, ArchiveRoute.Coach(id, autoStart = autoStart))
                            },
                        )
                        RootTab.ME -> AccountScreen(
                            actions = state,
                            onTalkSettings = { nav.push(tab, ArchiveRoute.TalkSettings) },
                            onProfile = { nav.push(tab, ArchiveRoute.Profile) },
                        )
                    }
                }
                is ArchiveRoute.Coach -> NavEntry(route, contentKey = route.serial) {
                    CoachScreen(
                        photoId = pushedRoute.photoId,
                        autoStart = pushedRoute.autoStart,
                        onBack = { nav.pop(tab, route) },
                    )
                }
                ArchiveRoute.Progress -> NavEntry(route, contentKey = route.serial) {
                    ProgressScreen(
                        onBack = { nav.pop(tab, route) },
                        onSummary = { nav.push(tab, ArchiveRoute.WeeklySummary) },
                        onPractice = { onSelectTab(RootTab.SPEAKING) },
                        onWords = {
                            nav.albumWords = true
                            onSelectTab(RootTab.ALBUM)
                        },
                    )
                }
                ArchiveRoute.WeeklySummary -> NavEntry(route, contentKey = route.serial) {
                    WeeklySummaryScreen(onBack = { nav.pop(tab, route) })
                }
                is ArchiveRoute.DailyWord -> NavEntry(route, contentKey = route.serial) {
                    DailyWordScreen(
                        date = pushedRoute.date,
                        onBack = { nav.pop(tab, route) },
                    )
                }
                is ArchiveRoute.Talk -> NavEntry(route, contentKey = route.serial) {
                    TalkScreen(
                        temporary = pushedRoute.temporary,
                        onBack = { nav.pop(tab, route) },
                        onSettings = { nav.push(tab, ArchiveRoute.TalkSettings) },
                        onTemporary = { nav.push(tab, ArchiveRoute.Talk(temporary = true)) },
                        identity = route.serial,
                    )
                }
                ArchiveRoute.TalkSettings -> NavEntry(route, contentKey = route.serial) {
                    TalkSettingsScreen(onBack = { nav.pop(tab, route) })
                }
                is ArchiveRoute.SpeakingScene -> NavEntry(route, contentKey = route.serial) {
                    SceneList(
                        sceneId = pushedRoute.id,
                        onBack = { nav.pop(tab, route) },
                        onDialog = { sessionId ->
                            nav.push(tab, ArchiveRoute.SpeakingDialog(sessionId))
                        },
                        onMissing = {
                            nav.pop(tab, route)
                            nav.popToRoot(RootTab.SPEAKING)
                            onSelectTab(RootTab.SPEAKING)
                        },
                    )
                }
                is ArchiveRoute.SpeakingDialog -> NavEntry(route, contentKey = route.serial) {
                    SceneDialogScreen(
                        dialogId = pushedRoute.id,
                        onBack = { nav.pop(tab, route) },
                        onMissing = { sceneId ->
                            // Only the dialog on top of the stack reacts to its close.
                            if (nav.stack(tab).lastOrNull() != route) return@SceneDialogScreen
                            nav.pop(tab, route)
                            if (sceneId != null) {
                                // Read after the pop, so this is the entry that was under the
                                // dialog.
                                val current = nav.stack(tab).lastOrNull()
                                val nextRoute = ArchiveRoute.SpeakingScene(sceneId)
                                // Go back to the scene list unless it is already showing.
                                if (current?.route != nextRoute) nav.push(tab, nextRoute)
                            } else {
                                // Without a scene, return to the speaking home.
                                nav.popToRoot(RootTab.SPEAKING)
                                // popToRoot alone leaves the selected tab as it is; this makes
                                // sure speaking is shown.
                                onSelectTab(RootTab.SPEAKING)
                            }
                        },
                    )
                }
                ArchiveRoute.Profile -> NavEntry(route, contentKey = route.serial) {
                    ProfileScreen(actions = state, onBack = { nav.pop(tab, route) })
                }
                is ArchiveRoute.Photo -> NavEntry(route, contentKey = route.serial) {
                    PhotoDetailView(
                        entryId = pushedRoute.id,
                        onBack = { nav.pop(tab, route) },
                        onOpen = { target: ArchiveRoute -> nav.push(tab, target) },
                        onOpenOrBack = { target: ArchiveRoute -> nav.openOrBack(tab, target) },
                    )
                }
                is ArchiveRoute.Scene -> NavEntry(route, contentKey = route.serial) {
                    SceneDetailView(
                        scene = pushedRoute.scene,
                        onBack = { nav.pop(tab, route) },
                        onOpen = { target: ArchiveRoute -> nav.push(tab, target) },
                    )
                }
                is ArchiveRoute.Word -> NavEntry(route, contentKey = route.serial) {
                    WordDetailView(
                        wordKey = pushedRoute.key,
                        onBack = { nav.pop(tab, route) },
                        onOpenOrBack = { target: ArchiveRoute -> nav.openOrBack(tab, target) },
                    )
                }
                is ArchiveRoute.Poster -> NavEntry(route, contentKey = route.serial) {
                    // Looked up on each composition of this entry, so a deleted diary entry turns
                    // up here as null.
                    val entry = LocalAppServices.current.entry(pushedRoute.id)
                    if (entry != null) {
                        PosterScreen(
                            entry = entry,
                            photo = null,
                            onBack = { nav.pop(tab, route) },
                            onSaved = { nav.popToRoot(tab) },
                            onHome = {
                                nav.popToRoot(tab)
                                nav.backToToday()
                                onSelectTab(RootTab.TODAY)
                            },
                        )
                    } else {
                        // The diary entry is gone: leave the poster.
                        LaunchedEffect(Unit) { nav.pop(tab, route) }
                        // Fills the frame with the app background while the pop is under way.
                        Box(modifier = Modifier.fillMaxSize().background(Tp.bg))
                    }
                }
            }
        },
    )
}

/** Pill toast that keeps the last message while it fades out and dismisses itself after 2.2 s. */
@Composable
private fun ToastHost(message: String?, onDone: () -> Unit, modifier: Modifier = Modifier) {
    // Keeps the last non-null message, so the text stays visible during the fade-out after message
    // becomes null.
    val held = remember { mutableStateOf(message) }
    // Written during composition, so held always has the newest message that is shown.
    message?.let { held.value = it }
    AnimatedVisibility(
        visible = message != null,
        modifier = modifier,
        enter = fadeIn() + slideInVertically { it / 2 },
        exit = fadeOut() + slideOutVertically { it / 2 },
    ) {
        BasicText(
            held.value.orEmpty(),
            style = TextStyle(color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
            modifier = Modifier
                .background(Tp.ink.copy(alpha = 0.9f), CircleShape)
                .padding(horizontal = 16.dp, vertical = 10.dp),
        )
    }
    // Keyed on the text, so a new message restarts the 2.2 s timer, while setting the same text
    // again does not. When message becomes null, the effect leaves composition and its pending
    // onDone is cancelled.
    if (message != null) LaunchedEffect(message) { delay(2_200); onDone() }
}
