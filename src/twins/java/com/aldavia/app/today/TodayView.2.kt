/*
 * Composes the Today tab: a header, a calendar that switches between a week strip and a month
 * grid, and a pull-to-refresh area below. That area shows the selected day's hero photo in Today
 * mode, or a capture hint when there is no hero. Each composition builds an ArchiveNav from the
 * app services and the tab and syncs it with the recent search. That nav supplies the selected
 * day, hero, meta, pending asset and refresh state, and takes day selections, refreshes and pushed
 * routes. Local state holds the browsed month, the calendar's expanded flag and the lightbox item
 * that brings up a fullscreen viewer.
 */
package com.aldavia.app.today

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import com.aldavia.app.ArchiveNav
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.LocalAppServices
import com.aldavia.app.RootTab
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.app.archive.dashedBorder
import com.aldavia.app.archive.photoPlaceholder
import com.aldavia.designsystem.DesignTokens
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace

import java.time.LocalDate
import java.time.YearMonth

@Composable
fun TodayView(tab: RootTabState) {
    val services = LocalAppServices.current
    // Not remembered, so every recomposition builds a new ArchiveNav and syncs it before any of
    // its values are read below.
    val nav = ArchiveNav(services, tab.tab).also { it.sync(services.recentSearch) }
    // Null hides the fullscreen viewer; plain remember keeps the item across recompositions but
    // not across configuration changes, unlike the saveable calendar state.
    var lightbox by remember { mutableStateOf<LightboxItem?>(null) }
    // Remembered without keys, so "today" stays the date from the first composition for as long as
    // this composition lives.
    val today = remember { LocalDate.now() }
    // A null hero picks the capture-hint branch of the content switch below.
    val entry = nav.hero
    var calendarExpanded by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps the browsed month and the expanded flag across configuration changes.
    // The month starts at the selected day's month.
    var visibleMonth by rememberSaveable { mutableStateOf(YearMonth.from(nav.day)) }
    // Handed to both content branches, so either can open the fullscreen viewer.
    val onOpen: (LightboxItem) -> Unit = { lightbox = it }
    val selectDay: (LocalDate) -> Unit = nav::select

    // Every route opened from the Today content is pushed under RootTab.TODAY.
    fun open(route: ArchiveRoute) {
        nav.push(RootTab.TODAY, route)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(Tp.pageBackground)
            .testTag("screen-today"),
    ) {
        nav.ScreenHeader()
        // 日历行只收起/展开日历本身
        TpDayCalendarScaffold(
            day = nav.day,
            calendarExpanded = calendarExpanded,
            onToggleCalendar = {
                if (!calendarExpanded) visibleMonth = YearMonth.from(nav.day)
                calendarExpanded = !calendarExpanded
            },
            month = visibleMonth,
            onMonthChange = { visibleMonth = it },
            selectedDay = nav.day,
            today = today,
            onSelectDay = nav::select,
        ) {
            // 只在周条与月历两种日历状态间切换
            AnimatedContent(
                targetState = calendarExpanded,
                contentKey = { it },
                transitionSpec = { DesignTokens.contentSwitch },
                modifier = Modifier.fillMaxWidth().then(nav.gesture),
                label = "todayDate",
            ) { expanded ->
                if (expanded) {
                    // The grid shows visibleMonth, and expanding the calendar resets it to the
                    // selected day's month. For example, with 3 May selected and July browsed,
                    // collapsing and expanding again shows May.
                    MonthGrid(
                        month = visibleMonth,
                        onMonthChange = { visibleMonth = it },
                        selectedDay = nav.day,
                        today = today,
                        onSelectDay = selectDay,
                        modifier = Modifier.padding(top = TpSpace.regular, bottom = TpSpace.tiny),
                    )
                } else {
                    // The week strip follows the selected day, not visibleMonth, and has a tighter
                    // bottom padding than the grid.
                    WeekStrip(
                        selectedDay = nav.day,
                        today = today,
                        onSelectDay = selectDay,
                        modifier = Modifier.padding(top = TpSpace.regular, bottom = TpMeasure.tight),
                    )
                }
            }
        }
        // Read once per composition, so both content branches see the same pending asset; only the
        // photo branch takes meta.
        val meta = nav.meta
        val pendingAsset = nav.pendingAsset
        // One scroll state is shared by the photo and capture-hint branches, so both use the same
        // scroll position object across the switch.
        val scroll = rememberScrollState()
        // weight(1f) gives the refresh area the height left over below the header and calendar.
        PullRefreshBox(
            refreshing = nav.refreshing,
            onRefresh = { nav.refresh { services.archive.refresh() } },
            modifier = Modifier.fillMaxSize().weight(1f),
        ) {
            // Keyed on the hero entry, so moving between days, or between having a photo and
            // having none, plays the content switch.
            AnimatedContent(
                targetState = entry,
                transitionSpec = { DesignTokens.contentSwitch },
                modifier = Modifier.fillMaxSize(),
                label = "todayHero",
            ) { current ->
                if (current != null) {
                    // Photo detail for the hero in Today mode, sharing the scroll state, with
                    // routes it opens sent through open.
                    ArchiveDefinitions.PhotoDetail.Content(
                        current,
                        todayNav { open(it) },
                        nav,
                        services,
                        onOpen,
                        mode = ArchiveDefinitions.PhotoDetail.Mode.Today,
                        scroll = scroll,
                        meta = meta,
                        pendingAsset = pendingAsset,
                    )
                } else {
                    // With no hero, the hint gets Unit as its content value and no meta, but the
                    // same scroll state and pending asset.
                    ArchiveDefinitions.CaptureHint.Content(
                        Unit,
                        todayNav { open(it) },
                        nav,
                        services,
                        onOpen,
                        mode = ArchiveDefinitions.CaptureHint.Mode.Today,
                        scroll = scroll,
                        pendingAsset = pendingAsset,
                    )
                }
            }
        }
    }
    // The viewer is emitted after the Column, so it draws on top of the screen. Dismissing it
    // clears lightbox, which removes it.
    lightbox?.let { actual ->
        FullscreenImageViewer(actual) { lightbox = null }
    }
    // Emitted last on every composition, after the optional viewer, whatever the hero or lightbox
    // state.
    nav.PrivacyHost()
}
