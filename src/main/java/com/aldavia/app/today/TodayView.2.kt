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
    val nav = ArchiveNav(services, tab.tab).also { it.sync(services.recentSearch) }
    var lightbox by mutableStateOf<LightboxItem?>(null)
    val today = remember { LocalDate.now() }
    val entry = nav.hero
    var calendarExpanded by rememberSaveable { mutableStateOf(false) }
    // rememberSaveable keeps the browsed month and the expanded flag across configuration changes.
    // The month starts at the selected day's month.
    var visibleMonth by rememberSaveable { mutableStateOf(YearMonth.from(nav.day)) }
    val onOpen: (LightboxItem) -> Unit = { lightbox = it }
    val selectDay: (LocalDate) -> Unit = nav::select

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
                    MonthGrid(
                        month = visibleMonth,
                        onMonthChange = { visibleMonth = it },
                        selectedDay = nav.day,
                        today = today,
                        onSelectDay = selectDay,
                        modifier = Modifier.padding(top = TpSpace.regular, bottom = TpSpace.tiny),
                    )
                } else {
                    WeekStrip(
                        selectedDay = nav.day,
                        today = today,
                        onSelectDay = selectDay,
                        modifier = Modifier.padding(top = TpSpace.regular, bottom = TpMeasure.tight),
                    )
                }
            }
        }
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
    nav.PrivacyHost()
}

/**
 * 日期相对今天的说明文案；当天附带连续打卡信息。
 */
private fun meta(day: LocalDate, today: LocalDate, streak: Int, shotToday: Boolean): String = when {
    day != today -> {
        // Counts the whole days from day up to today. A photo from three days ago gives 3, which
        // shows as "3 天前". Only a count of exactly 1 becomes "昨天".
        val n = java.time.temporal.ChronoUnit.DAYS.between(day, today)
        if (n == 1L) "昨天" else "$n 天前"
    }
    // shotToday is checked before streak, so a streak that already counts today gets the flame
    // text. A streak kept only up to yesterday falls to the next branch and asks for a photo to
    // continue it.
    shotToday -> "今天 · 🔥 连续打卡 $streak 天"
    streak > 0 -> "今天 · 已连续 $streak 天，拍一张接上"
    else -> "今天 · 拍一张就打卡"
}

// ---- calendar ----

private fun week(of: LocalDate): List<LocalDate> {
    // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so stepping back value - 1 days
    // lands on that week's Monday. A Wednesday (3) steps back 2 days, and the week always has
    // exactly seven days.
    val monday = of.minusDays((of.dayOfWeek.value - 1).toLong())
    return (0L..6L).map { monday.plusDays(it) }
}

@Composable
private fun DayCell(
    date: LocalDate,
    selected: Boolean,
    today: LocalDate,
    inMonth: Boolean,
    pick: (LocalDate) -> Unit,
    modifier: Modifier,
) {
    // Future days turn off the click below, so pick only ever receives today or an earlier date.
    val future = date.isAfter(today)
    // 用该日英雄照作底
    val hero = LocalAppServices.current.archive.hero(date)
    // The placeholder fill appears only on past days with no hero photo. Today and future days
    // keep the card colour.
    val ambient = if (date < today && hero == null) photoPlaceholder else Tp.card
    val cellShape = RoundedCornerShape(if (inMonth) TpMeasure.inset else TpSpace.compact)
    // The selected cell grows by 6% over 200 ms.
    val scale by animateFloatAsState(if (selected) 1.06f else 1f, tween(200), label = "dayScale")
    Box(
        modifier
            .aspectRatio(1f)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .clip(cellShape)
            .background(ambient)
            .then(
                // 选中或今天尚无照片时描品牌色边框；其余未来日期画虚线框
                when {
                    // The first matching branch wins, so a selected day never also gets the dashed
                    // frame, even if it is in the future.
                    selected || (date == today && hero == null) -> Modifier.border(
                        width = TpMeasure.strongOutline,
                        color = Tp.brand,
                        shape = cellShape,
                    )
                    future -> Modifier.dashedBorder(
                        width = TpMeasure.outline,
                        color = Tp.line,
                        radius = if (inMonth) TpMeasure.inset else TpSpace.compact,
                        dash = TpSpace.tiny,
                        gap = TpMeasure.ringStroke,
                    )
                    else -> Modifier
                },
            )
            .clickable(enabled = !future, role = Role.Button) { pick(date) }
            .semantics {
                contentDescription = DayText.monthDay(date)
                this.selected = selected
                // A day with a photo reports that first, so today with a photo reads as having a
                // photo rather than as today.
                stateDescription = when {
                    hero != null -> "有照片"
                    future -> "未来"
                    date == today -> "今天未拍照"
                    else -> "过去未拍照"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        if (hero != null) {
            // 整张照片铺满格子，日期数字压在左上角
            DiaryPhoto(hero.id, Modifier.fillMaxSize())
            BasicText(
                text = date.dayOfMonth.toString(),
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(TpSpace.tiny)
                    .testTag("photo-date-$date"),
                style = TextStyle(
                    color = Color.White,
                    fontSize = if (inMonth) TpFontSize.size11 else TpFontSize.size13,
                    fontWeight = FontWeight.Bold,
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = 0.55f),
                        offset = Offset(0f, 1f),
                        blurRadius = 4f,
                    ),
                ),
            )
        } else {
            // 无照片的日期：选中只靠底衬与边框，数字颜色不随选中变化
            BasicText(
                text = date.dayOfMonth.toString(),
                style = TextStyle(
                    color = when {
                        future -> Tp.soft
                        date == today -> Tp.ink
                        else -> Tp.soft
                    },
                    fontSize = if (inMonth) TpFontSize.size11 else TpFontSize.size13,
                    fontWeight = FontWeight.Bold,
                ),
            )
        }
    }
}
