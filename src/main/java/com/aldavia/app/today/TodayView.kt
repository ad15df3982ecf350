/*
 * Renders the archive's day screen. It shows a headline with streak text and a month toggle, then
 * a calendar that animates between a Monday-first week strip and a month grid. Below that come
 * either the day's hero photo with a timeline of grouped photos, or an empty-day message, followed
 * by the daily-word and speaking-practice sections. The shown day lives in nav.day, and tapping a
 * calendar cell writes it, so the timeline is fetched again and the screen recomposes for that
 * day. The open state of the calendar and the browsed month are held in TodayView and passed down
 * as MutableState, and the browsed month is only written through setTodayMonth.
 */
package com.aldavia.app.today

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shadow as TextShadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.aldavia.app.ArchiveNav
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.LocalAppServices
import com.aldavia.app.RootTab
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.app.archive.PhotoPlaceholder
import com.aldavia.app.archive.SectionHeader
import com.aldavia.app.archive.card
import com.aldavia.app.archive.dashedBorder
import com.aldavia.app.progress.DailyWordCard
import com.aldavia.app.progress.progressData
import com.aldavia.app.speaking.ObserveSpeaking
import com.aldavia.app.speaking.PartnerAvatar
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.R
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpPill
import com.aldavia.designsystem.TpShadow
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.PhotoGroup
import com.aldavia.domain.displayName
import com.aldavia.domain.opensPoster
import com.aldavia.network.HttpAldaViaApi
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.delay

/**
 * Builds the whole scrolling screen for nav.day, reading the archive, progress data and the
 * Beijing "today" from the app services. The banner shows while notice is non-null, and its close
 * label only calls onDismissNotice, so the banner stays until the caller passes null. onSpeaking
 * is forwarded to the practice section's "再练一个" entry.
 */
@Composable
fun TodayView(
    nav: ArchiveNav,
    notice: String? = null,
    onDismissNotice: () -> Unit = {},
    onSpeaking: () -> Unit = {},
) {
    val services = LocalAppServices.current
    val repository = services.archive
    // Saveable, so an open calendar stays open after recreation. pickerMonth below uses plain
    // remember and restarts from nav.day's month.
    val monthExpanded = rememberSaveable { mutableStateOf(false) }
    val pickerMonth = remember { mutableStateOf(YearMonth.from(nav.day)) }
    val today = services.beijingToday
    // The screen needs services.beijingToday to be set; the !! throws if it is null.
    val streak = progressData().streak(today!!)
    val isToday = nav.day == today
    // Keyed on repository and nav.day, so picking another day fetches that day's timeline once and
    // keeps it across later recompositions.
    val timeline = remember(repository, nav.day) { repository.day(nav.day) }
    val expanded = monthExpanded.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = TpSpace.page, top = TpSpace.compact, end = TpSpace.page, bottom = TpSpace.navClearance)
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            // On today after a missed yesterday, the headline shows the current streak directly.
            // Every other case goes through meta, with shotToday true when today is among the
            // streak's practice days.
            val headline = if (isToday && streak.missedYesterday) {
                "今天 · 🔥 连续 ${streak.current} 天"
            } else {
                meta(nav.day, today, streak.current, today in streak.practiceDays)
            }
            val accent = Tp.ink
            // For example, with "昨天" both characters are enlarged, and with "12 天前" the digits
            // "12" are. minOf keeps the span end inside headlines shorter than two characters.
            BasicText(
                text = buildAnnotatedString {
                    append(headline)
                    // The first two characters are shown large and bold.
                    addStyle(
                        SpanStyle(fontSize = TpFontSize.size28, fontWeight = FontWeight.Bold),
                        0,
                        minOf(2, headline.length)
                    )
                },
                modifier = Modifier.weight(1f).clickable { open(nav, ArchiveRoute.Progress) },
                style = TextStyle(color = accent, fontSize = TpFontSize.size12)
            )
            // Collapsed, the label shows the shown day's month, e.g. a day in March gives "3月 ▾".
            // The tap goes through toggleMonthExpanded so the picker month is reset before the
            // grid opens.
            BasicText(
                text = if (monthExpanded.value) "收起 ▴" else "${nav.day.monthValue}月 ▾",
                modifier = Modifier
                    .testTag("monthToggle")
                    .clip(CircleShape)
                    .background(Tp.card)
                    .border(TpMeasure.outline, Tp.line, CircleShape)
                    .clickable(role = Role.Button) { toggleMonthExpanded(nav, monthExpanded, pickerMonth) }
                    .padding(horizontal = TpSpace.compact, vertical = TpMeasure.progress),
                style = TextStyle(color = Tp.ink, fontSize = TpFontSize.size12_5)
            )
        }

        // The streak notice only appears when the shown day is today; past days never show it,
        // even if streak.notice is set.
        if (isToday) {
            streak.notice?.let { streakNotice ->
                BasicText(
                    text = streakNotice,
                    modifier = Modifier.padding(top = TpSpace.compact).fillMaxWidth()
                        .background(Tp.mine.copy(alpha = 0.18f), TpShape.cardSmall)
                        .padding(TpSpace.compact),
                    style = TpText.body
                )
            }
        }

        if (notice != null) {
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(Tp.mine.copy(alpha = 0.18f), RoundedCornerShape(TpSpace.compact))
                    .padding(TpSpace.compact),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(TpSpace.compact)
            ) {
                BasicText(
                    text = notice,
                    modifier = Modifier.weight(1f),
                    style = TextStyle(color = Tp.ink, fontSize = TpFontSize.size13)
                )
                BasicText(
                    text = "关闭",
                    modifier = Modifier.clickable(role = Role.Button, onClick = onDismissNotice).padding(TpSpace.tiny),
                    style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size13)
                )
            }
        }

        // Switches on the expanded flag. The incoming calendar scales up from 0.6 around its
        // top-centre edge while fading in, and the outgoing one fades out over 150 ms. Picking a
        // day writes nav.day, which changes the timeline key above; the grid stays open after a
        // pick.
        AnimatedContent(
            targetState = expanded,
            modifier = Modifier
                .padding(top = TpSpace.regular, bottom = TpSpace.compact)
                .dropShadow(TpShape.cardLarge, TpShadow.card)
                .background(Tp.card, TpShape.cardLarge)
                .padding(horizontal = TpSpace.regular),
            transitionSpec = {
                (scaleIn(
                    initialScale = 0.6f,
                    transformOrigin = TransformOrigin(0.5f, 0f),
                    animationSpec = Motion.pop()
                ) + fadeIn()) togetherWith fadeOut(tween(150))
            },
            label = "calendar"
        ) { showCalendar ->
            calendarContent(nav, today, { nav.day = it }, pickerMonth, this, showCalendar)
        }

        // With a hero, the order is hero card, daily word, practice, the photo count header, then
        // the grouped timeline. The let block ends in a Unit call, so the run branch below only
        // runs when hero is null.
        timeline.hero?.let { hero ->
            HeroCard(
                entry = hero,
                isToday = isToday,
                modifier = Modifier.padding(top = TpSpace.compact),
                onClick = { open(nav, if (hero.opensPoster) ArchiveRoute.Poster(hero.id) else ArchiveRoute.Photo(hero.id)) }
            )
            DailyWordCard(date = nav.day, onOpen = { open(nav, ArchiveRoute.DailyWord(nav.day)) })
            TodayPractice(nav, onSpeaking)
            SectionHeader(
                title = "${if (isToday) "今天拍的" else "这天拍的"} · ${timeline.photoCount} 张",
                note = "同场景自动合并"
            )
            Timeline(timeline.groups) { group -> open(nav, ArchiveRoute.Photo(group.id)) }
        } ?: run {
            // Today with no photos shows no message here; only past days get "这天没有拍照".
            if (!isToday) {
                BasicText(
                    text = "这天没有拍照",
                    modifier = Modifier.fillMaxWidth().padding(vertical = TpMeasure.calendarCell),
                    style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size14, textAlign = TextAlign.Center)
                )
            }
        }

        // Together with the hero branch, this puts DailyWordCard and TodayPractice on screen
        // exactly once for each day: after the timeline when a hero exists, otherwise here after
        // the empty message.
        if (timeline.hero == null) {
            DailyWordCard(date = nav.day, onOpen = { open(nav, ArchiveRoute.DailyWord(nav.day)) })
            TodayPractice(nav, onSpeaking)
        }

        // A thin full-width node tagged "today-end" marks the end of the scrolling content.
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(TpSpace.hairline)
                .testTag("today-end")
        )
    }
}

/**
 * Every route opened from this screen is pushed onto the TODAY tab's stack.
 */
private fun open(nav: ArchiveNav, route: ArchiveRoute) = nav.push(RootTab.TODAY, route)

// Opening the month picker first moves it to the shown day's month.
private fun toggleMonthExpanded(nav: ArchiveNav, expanded: MutableState<Boolean>, month: MutableState<YearMonth>) {
    // Only opening resets the browsed month to the shown day's month. Closing leaves pickerMonth
    // as it was, but the next opening overwrites it anyway.
    if (!expanded.value) setTodayMonth(YearMonth.from(nav.day), month)
    expanded.value = !expanded.value
}

// Month grid while expanded, otherwise the week strip of the shown day.
@Composable
private fun calendarContent(
    nav: ArchiveNav,
    today: LocalDate,
    pick: (LocalDate) -> Unit,
    month: MutableState<YearMonth>,
    scope: AnimatedContentScope,
    expanded: Boolean,
) {
    if (expanded) {
        // The grid shows pickerMonth rather than nav.day's month, so the arrows browse months
        // without changing the shown day until a cell is tapped.
        MonthGrid(month.value, { setTodayMonth(it, month) }, nav.day, today, pick, Modifier.padding(top = TpSpace.regular, bottom = TpSpace.tiny))
    } else {
        WeekStrip(nav.day, today, pick, Modifier.padding(top = TpSpace.regular, bottom = TpMeasure.tight))
    }
}

/**
 * Ordered Monday to Sunday.
 * Indexed by each day's position in the strip, so week(date) must return days in this same
 * Monday-first order; an eighth day would throw an index error.
 * This order must stay Monday-first to match the blank count the grid uses.
 */
private val weekNames = listOf("一", "二", "三", "四", "五", "六", "日")

/**
 * 日期相对今天的说明文案；当天附带连续打卡信息。
 */
private fun meta(day: LocalDate, today: LocalDate, streak: Int, shotToday: Boolean): String = when {
    day != today -> {
        // DAYS.between counts whole days from day to today. For a day three days back, n is 3 and
        // the text is "3 天前"; exactly one day back gives "昨天".
        val n = java.time.temporal.ChronoUnit.DAYS.between(day, today)
        if (n == 1L) "昨天" else "$n 天前"
    }
    // The branches are checked in order, so shooting today wins over an existing streak, and a
    // streak of zero falls to the last branch.
    shotToday -> "今天 · 🔥 连续打卡 $streak 天"
    streak > 0 -> "今天 · 已连续 $streak 天，拍一张接上"
    else -> "今天 · 拍一张就打卡"
}

// ---- calendar ----

private fun week(of: LocalDate): List<LocalDate> {
    // ISO dayOfWeek runs from Monday=1 to Sunday=7. A Sunday subtracts 6 days and a Monday
    // subtracts 0, so the list always starts on that week's Monday and holds seven days, matching
    // weekNames.
    val monday = of.minusDays((of.dayOfWeek.value - 1).toLong())
    return (0L..6L).map { monday.plusDays(it) }
}

/**
 * One square calendar day, shared by the week strip (inMonth false) and the month grid (inMonth
 * true). inMonth only switches the corner radius, dash radius and font size. The day's hero photo
 * is looked up from the archive on every composition and drives the background, border and
 * semantics. Future days are drawn but cannot be tapped.
 */
@Composable
private fun DayCell(
    date: LocalDate,
    selected: Boolean,
    today: LocalDate,
    inMonth: Boolean,
    pick: (LocalDate) -> Unit,
    modifier: Modifier,
) {
    // Any date after today counts as future, which disables the click and, unless selected, gives
    // a dashed outline.
    val future = date.isAfter(today)
    // 用该日英雄照作底
    val hero = LocalAppServices.current.archive.hero(date)
    // Only past days without a hero get the placeholder fill. Today, future days and days with a
    // photo use the card colour, which the full-size photo then covers.
    val ambient = if (date < today && hero == null) PhotoPlaceholder else Tp.card
    val cellShape = RoundedCornerShape(if (inMonth) TpMeasure.inset else TpSpace.compact)
    // The selected cell grows to 106% over 200 ms. It is applied in a graphics layer, so
    // neighbouring cells do not move.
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
                    // Selection is checked first, so a selected future day gets the solid brand
                    // border rather than the dashed one. Today without a photo is outlined even
                    // when it is not selected.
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
                // The photo case is tested first, so a day with a hero reads "有照片" whether it is
                // today or in the past.
                stateDescription = when {
                    hero != null -> "有照片"
                    future -> "未来"
                    date == today -> "今天未拍照"
                    else -> "过去未拍照"
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        // The photo and the day number are stacked in the Box, and the white number's dark shadow
        // keeps it readable on light photos.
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
                    shadow = TextShadow(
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
                        // Only today uses the ink colour. Past and future days share the soft
                        // colour and are told apart by background and border instead.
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

/** 7 列周条：周标签 + 日期网格 + 练习日散点 */
@Composable
private fun WeekStrip(
    date: java.time.LocalDate,
    today: java.time.LocalDate,
    onPick: (java.time.LocalDate) -> Unit,
    modifier: Modifier,
) {
    // Lays out the seven days of date's week, each column holding the weekday label, the cell and
    // a practice dot. The cell whose date equals the shown day is drawn selected.
    val days = week(date)
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(TpMeasure.tight),
        verticalAlignment = Alignment.Top,
    ) {
        days.forEachIndexed { i, d ->
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // i runs from 0 to 6 over the Monday-first list from week, so it lines up with
                // weekNames.
                BasicText(weekNames[i], style = TpText.caption)
                DayCell(d, d == date, today, false, onPick, Modifier.fillMaxWidth())
                // The dot is brand-coloured on days in the streak's practice days and transparent
                // otherwise, which keeps every column the same height.
                Box(
                    Modifier.size(TpSpace.tiny).background(
                        if (progressData().streak(today).practiceDays.contains(d)) Tp.brand else Color.Transparent,
                        CircleShape,
                    ),
                )
            }
        }
    }
}

/**
 * Month calendar: a header with previous/next month arrows, the weekday names,
 * then the days of the month in rows of seven.
 */
@Composable
private fun MonthGrid(

    month: YearMonth,
    onMonth: (YearMonth) -> Unit,
    selected: LocalDate,
    today: LocalDate,
    pick: (LocalDate) -> Unit,
    modifier: Modifier,
) {
    // the next-month arrow is only enabled while the shown month is before today's month
    val isPastMonth = month < YearMonth.from(today)

    // The header row, the weekday names and the day rows share the small vertical spacing, and the
    // inner column tightens the spacing between rows.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TpSpace.small),
    ) {
        // month header: ‹ year年month月 ›
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back has no lower bound; each tap calls onMonth with the previous month, and
            // YearMonth rolls January back to December of the year before.
            MonthArrow("上个月", forward = false, enabled = true) { onMonth(month.minusMonths(1)) }
            BasicText(
                text = "${month.year}年${month.monthValue}月",
                modifier = Modifier.weight(1f),
                style =
                    TextStyle(
                        color = Tp.ink,
                        fontSize = TpFontSize.size13,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                    ),
            )
            // Disabled once the browsed month reaches today's month, so the grid never moves into
            // a month after today's.
            MonthArrow("下个月", forward = true, enabled = isPastMonth) { onMonth(month.plusMonths(1)) }
        }
        // For a month whose first day is a Wednesday (3), there are 2 blanks, so day 1 lands in
        // the third column under "三".
        val leadingBlanks = month.atDay(1).dayOfWeek.value - 1 // Mon = 0
        val days: List<LocalDate?> =
            List(leadingBlanks) { null } + (1..month.lengthOfMonth()).map { month.atDay(it) }
        // weekday names, then one row per week
        Column(verticalArrangement = Arrangement.spacedBy(TpSpace.tiny)) {
            Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.tiny), verticalAlignment = Alignment.Top) {
                weekNames.forEach { n ->
                    BasicText(
                        text = n,
                        modifier = Modifier.weight(1f),
                        style =
                            TextStyle(
                                color = Tp.soft,
                                fontSize = TpFontSize.size10_5,
                                textAlign = TextAlign.Center,
                            ),
                    )
                }
            }
            // A 31-day month starting on a Saturday has 5 blanks plus 31 days, which is 36 slots:
            // five full rows and a sixth row holding one day.
            days.chunked(7).forEach { week ->
                Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.tiny), verticalAlignment = Alignment.Top) {
                    // The last chunk can be shorter than seven, so getOrNull pads it with spacers,
                    // keeping each column the same weight as the rows above.
                    repeat(7) { i ->
                        val d = week.getOrNull(i)
                        if (d == null) Spacer(Modifier.weight(1f))
                        else {
                            // A month-grid cell is selected when it equals the shown day, so
                            // browsing to another month shows no selection until the user returns
                            // to the month with the shown day.
                            DayCell(d, d == selected, today, true, pick, Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}

// Tappable chevron for month navigation; the left chevron is rotated to point forward.
@Composable
private fun MonthArrow(
    label: String,
    forward: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The box is touch-sized, and its alignment pushes the chevron to the outer edge: the start
    // for back and the end for forward. Disabled arrows drop to 30% alpha and ignore taps.
    Box(
        modifier =
            Modifier
                .size(TpSpace.touch)
                .graphicsLayer { alpha = if (enabled) 1f else 0.3f }
                .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
        contentAlignment = if (forward) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The image has no description of its own; the box's semantics carry the label.
        Image(
            painter = painterResource(R.drawable.ic_chevron_left),
            contentDescription = null,
            modifier =
                Modifier
                    .size(TpSpace.regular)
                    .graphicsLayer { if (forward) rotationZ = 180f },
            colorFilter = ColorFilter.tint(Tp.ink),
        )
    }
}

/**
 * Moves the cursor back one month and reports it, e.g. January becomes December of the previous
 * year.
 */
private fun monthGridPrevious(
    cursor: YearMonth,
    onCursorChange: (YearMonth) -> Unit,
) = onCursorChange(cursor.minusMonths(1))

/**
 * Moves the cursor forward one month and reports it, with December rolling into January of the
 * next year.
 */
private fun monthGridNext(
    cursor: YearMonth,
    onCursorChange: (YearMonth) -> Unit,
) = onCursorChange(cursor.plusMonths(1))

// Draws the hero card for a diary entry: a photo with a tag, and a caption row with text.
@Composable
private fun HeroCard(
    entry: DiaryEntry,
    isToday: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // Draws the large card for the day's hero entry: a tall photo with a corner tag, then a
    // caption row. The tap action comes from the caller, which opens the poster or the photo
    // depending on opensPoster.
    val shape = RoundedCornerShape(TpMeasure.cardLarge)
    val modifier1 = modifier.fillMaxWidth()
    val shadow = Shadow(
        radius = TpSpace.regular,
        color = Tp.ink.copy(alpha = 0.08f),
        offset = DpOffset(TpMeasure.zero, TpMeasure.strongOutline),
    )
    val modifier2 = modifier1
        .dropShadow(shape, shadow)
        .clip(shape)
        .background(Tp.card)
        .clickable(role = Role.Button, onClick = onClick)
        .testTag("hero")
    // The semantics block is rebuilt only when the entry changes. It exposes the entry's display
    // name as the card's state description.
    val onSemantics: SemanticsPropertyReceiver.() -> Unit = remember(entry) {
        { stateDescription = entry.displayName() }
    }
    // The false argument leaves the child texts as their own semantics nodes instead of merging
    // them into the card.
    val modifier3 = modifier2.semantics(false, onSemantics)

    Column(
        modifier = modifier3,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(TpMeasure.heroPhoto),
            contentAlignment = Alignment.TopStart,
        ) {
            // The photo fills the fixed-height box, and the tag is drawn on top of it in the
            // top-left corner.
            DiaryPhoto(entry.id, Modifier.fillMaxSize(), 1600)
            // The tag text depends only on isToday, so it differs between today and any other day.
            HeroTag(
                "\u2b50 " + if (isToday) "\u4eca\u65e5\u4e3b\u89d2" else "\u8fd9\u5929\u7684\u4e3b\u89d2",
                Modifier.align(Alignment.TopStart),
            )
        }
        Column(
            modifier = Modifier.padding(
                start = TpSpace.regular,
                top = TpSpace.compact,
                end = TpSpace.regular,
                bottom = TpSpace.regular,
            ),
            verticalArrangement = Arrangement.spacedBy(TpSpace.small),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                val size12 = TpFontSize.size12
                val soft = Tp.soft
                val style = TextStyle(color = soft, fontSize = size12)
                // The three branches are checked in order: an existing poster, then a stage that
                // allows generation, then the rest. Only the first branch uses data, putting the
                // sticker count in front of its text.
                BasicText(
                    text = if (entry.poster != null) {
                        AnnotatedString(entry.stickers.size.toString() + " \u4e2a\u8bcd \u2192 1 \u6574\u53e5")
                    } else if (entry.stage.allowsGeneration) {
                        AnnotatedString("\u6d77\u62a5\u8fd8\u6ca1\u751f\u6210\u597d\uff0c\u70b9\u5f00\u518d\u8bd5\u4e00\u6b21")
                    } else {
                        AnnotatedString("\u70b9\u5f00\u7167\u7247 \u2192 \u5b8c\u6210\uff0c\u62ff\u4eca\u65e5\u6d77\u62a5")
                    },
                    modifier = Modifier.weight(1.0f),
                    style = style,
                )
                // This label follows opensPoster, the same test the caller uses to pick the Poster
                // or Photo route, so the label matches where the tap goes.
                BasicText(
                    text = if (entry.opensPoster) "\u770b\u6d77\u62a5 \u203a" else "\u770b\u7167\u7247 \u203a",
                    style = style,
                )
            }
        }
    }
}

@Composable
private fun HeroTag(text: String, modifier: Modifier) {
    // The first padding keeps the pill inset from the photo edge. The pill background is drawn
    // after it, and the second padding sizes the pill around the text.
    BasicText(
        text = text,
        modifier = modifier
            .padding(TpMeasure.inset)
            .background(Color.White.copy(alpha = 0.94f), CircleShape)
            .padding(horizontal = TpMeasure.inset, vertical = TpMeasure.ringStroke),
        style = TextStyle(
            color = Tp.ink,
            fontSize = TpFontSize.size11_5,
            fontWeight = FontWeight.Bold,
        ),
    )
}

/**
 * Lists the photo groups as cards along a vertical spine and animates them in one after another
 * the first time they appear.
 */
@Composable
private fun Timeline(groups: List<PhotoGroup>, onPhotoClick: (PhotoGroup) -> Unit) {
    // Saveable, so after recreation the flag is already true, every card starts at full size, and
    // nothing animates again.
    var appeared by rememberSaveable { mutableStateOf(false) }
    // Flips the flag after the first composition, which starts each card's LaunchedEffect below.
    LaunchedEffect(Unit) { appeared = true }
    Column(
        verticalArrangement = Arrangement.spacedBy(TpMeasure.inset),
        modifier = Modifier
            .fillMaxWidth()
            .drawBehind {
                // Vertical spine drawn behind the cards.
                val spinePx = TpSpace.regular.toPx()
                // The spine sits at x = progress width and is inset by TpSpace.regular at both the
                // top and the bottom. Its height is the column height minus twice that inset.
                drawRoundRect(
                    color = Tp.line,
                    topLeft = Offset(TpMeasure.progress.toPx(), spinePx),
                    size = Size(TpMeasure.strongOutline.toPx(), size.height - 2f * spinePx),
                    cornerRadius = CornerRadius(TpSpace.hairline.toPx()),
                )
            }
            .padding(start = TpMeasure.cardSmall),
    ) {
        groups.forEachIndexed { index, group ->
            key(group.id) {
                // Cards composed before the flag flips start at 0 and animate. Groups that appear
                // later, after the flag is already true, start at 1 and appear without animation.
                val progress = remember { Animatable(if (appeared) 1f else 0f) }
                LaunchedEffect(appeared) {
                    if (appeared && progress.value < 1f) {
                        // The delay staggers the cards by 80 ms each, e.g. the third card (index
                        // 2) waits 160 ms before it pops in.
                        delay(index * 80L)
                        progress.animateTo(1f, Motion.pop())
                    }
                }
                PhotoCard(
                    group = group,
                    modifier = Modifier.graphicsLayer {
                        // This maps progress 0 to 1 onto a scale of 0.6 to 1.0, e.g. 0.5 gives
                        // 0.8. The coerceIn on alpha keeps it within 0 to 1 if the spec runs past
                        // 1.
                        scaleX = progress.value * 0.4f + 0.6f
                        scaleY = scaleX
                        alpha = progress.value.coerceIn(0f, 1f)
                    },
                ) { onPhotoClick(group) }
            }
        }
    }
}

/**
 * Shows one photo group as a card: a thumbnail, the first entry's name and time, up to three
 * English words, a merge note, and a badge with the count of new words. The word list and the
 * new-word count are fetched from the archive once for each archive and group.
 */
@Composable
private fun PhotoCard(group: PhotoGroup, modifier: Modifier, onClick: () -> Unit) {
    val archive = LocalAppServices.current.archive
    // Reads the group's first entry for the title and time, so a group needs at least one entry.
    val e = group.entries.first()
    val words = remember(archive, group) { archive.words(group) }
    val newCount = remember(archive, group) { archive.newWordCount(group) }
    val mine = words.filter { it.isNew }
    // New words are preferred. When the group has none, all of its words are shown instead.
    val showWords = mine.ifEmpty { words }

    Row(
        modifier
            .fillMaxWidth()
            .drawBehind {
                // Timeline dot to the left of the card, vertically centred
                val cx = -TpSpace.compact.toPx()
                // The dot is centred vertically and drawn compact-width to the left of the card's
                // bounds, where it sits over the Timeline spine.
                val cy = size.height / 2f
                // A filled paper-coloured disc is drawn first to hide the spine under the dot,
                // then a brand-coloured ring is stroked on top at the same radius.
                drawCircle(
                    color = Tp.paper,
                    radius = TpMeasure.progress.toPx(),
                    center = Offset(cx, cy),
                )
                drawCircle(
                    color = Tp.brand,
                    radius = TpMeasure.progress.toPx(),
                    center = Offset(cx, cy),
                    style = Stroke(width = TpMeasure.strongOutline.toPx()),
                )
            }
            .card()
            .clip(RoundedCornerShape(TpMeasure.cardSmall))
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("photoCard")
            .padding(TpMeasure.inset),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumb(group)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TpMeasure.ringStroke),
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontSize = TpFontSize.size15, fontWeight = FontWeight.Bold)) { append(e.displayName()) }
                    withStyle(SpanStyle(fontSize = TpFontSize.size12, color = Tp.soft)) { append("  " + DayText.time(e.createdAt)) }
                },
                style = TextStyle(color = Tp.ink),
            )
            // Takes the first three words and joins them with " · " on a single ellipsised line,
            // e.g. three words "a · b · c".
            BasicText(
                showWords.take(3).joinToString(" · ") { it.sticker.en },
                style = TpType.serif(TpFontSize.size12_5).copy(color = Tp.soft),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The merge note only shows for merged groups and states how many shots were folded
            // into the card.
            if (group.isMerged) {
                BasicText(
                    "同一场景连拍 ${group.entries.size} 张 · 已合并，单词去重",
                    style = TextStyle(color = Tp.ink, fontSize = TpFontSize.size11),
                )
            }
        }
        // Shows the count from newWordCount, which is fetched separately from the filtered list
        // above. softWrap is off so the badge never breaks onto two lines.
        BasicText(
            "+$newCount 新词",
            modifier = Modifier
                .background(Tp.mine, CircleShape)
                .padding(horizontal = TpMeasure.inset, vertical = TpMeasure.ringStroke),
            style = TextStyle(
                color = Tp.ink,
                fontSize = TpFontSize.size12,
                fontWeight = FontWeight.ExtraBold,
            ),
            softWrap = false,
            maxLines = 1,
        )
    }
}

// Thumbnail for a photo group: one photo, or a stacked pair with a count badge
// when the group is merged.

@Composable
private fun Thumb(group: PhotoGroup) {
    // For merged groups, the second entry is drawn first so it lies underneath, shifted and
    // rotated 9 degrees, and the first entry goes on top. It reads entries[1], so a merged group
    // needs at least two entries.
    val shape = RoundedCornerShape(TpSpace.regular)
    Box(modifier = Modifier.size(TpMeasure.size66), contentAlignment = Alignment.TopStart) {
        if (group.isMerged) {
            // The shadow is applied before the clip, so it falls outside the rounded shape of the
            // tilted back photo.
            DiaryPhoto(group.entries[1].id, modifier = Modifier.size(TpMeasure.size66)
                .offset(TpMeasure.tight, (-3).dp).rotate(9f)
                .dropShadow(shape, Shadow(TpMeasure.tight, Color.Black.copy(.15f),
                    offset = DpOffset(TpMeasure.zero, TpMeasure.strongOutline))).clip(shape))
        }
        // The front photo is unrotated and fills the same 66-unit box.
        DiaryPhoto(group.entries[0].id, modifier =
            Modifier.size(TpMeasure.size66).clip(shape))
        if (group.isMerged) {
            // The count badge is anchored at the bottom end and shifted outward by the tight
            // offset. Its white ring separates it from the photo.
            BasicText("×${group.entries.size}", modifier = Modifier.align(Alignment.BottomEnd)
                .offset(TpMeasure.tight, TpMeasure.tight).border(TpMeasure.strongOutline,
                    Color.White, CircleShape).background(Tp.ink, CircleShape)
                    .padding(TpMeasure.tight, TpSpace.hairline),
                style = TextStyle(color = Color.White, fontSize = TpFontSize.size11,
                    fontWeight = FontWeight.ExtraBold))
        }
    }
}

/** 练习段：所选这一天的场景练习完成记录。*/
@Composable
private fun TodayPractice(nav: ArchiveNav, onSpeaking: () -> Unit) {
    // Renders the practice section for the shown day: a header with the count of completions and a
    // "再练一个" entry, a talk entry card when today has none, and one card per completion. It returns
    // early and draws nothing when speaking or its catalog is missing.
    val svc = LocalAppServices.current
    val speaking = svc.speaking ?: return  // 未注入时不显示练习段
    // With the HTTP API, network use waits until the account has loaded. Any other API
    // implementation is treated as ready.
    val readySignal = (svc.api as? HttpAldaViaApi)?.hasLoadedAccount ?: true
    // This call comes before the catalog check, so observation starts even while the catalog is
    // still null. The quota is only included for non-HTTP APIs.
    ObserveSpeaking(speaking, includeQuota = svc.api !is HttpAldaViaApi, allowNetwork = readySignal)
    val catalog = speaking.catalog ?: return
    // Completions are matched on their day string against nav.day's ISO text (yyyy-MM-dd), so the
    // stored day must use that same format.
    val todays = speaking.data.completions.values.filter { it.day == nav.day.toString() }
    // Compared with the Beijing "today" from the services, the same reference TodayView uses.
    val isToday = nav.day == svc.beijingToday

    // 标题显示这一天练了几段，右侧是“再练一个”入口
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        BasicText(
            text = (if (isToday) "今天练的" else "这天练的") + " · ${todays.size} 段",
            style = TpText.cardTitle,
            modifier = Modifier.weight(1f)
        )
        // The whole touch-height Box takes the click, and the pill inside is only visual.
        Box(
            modifier = Modifier
                .testTag("practiceAgain")
                .heightIn(min = TpSpace.touch)
                .clickable(role = Role.Button, onClick = onSpeaking),
            contentAlignment = Alignment.Center
        ) {
            // 点击由外层 Box 处理
            TpPill(
                text = "再练一个 ›",
                selected = true,
                textColor = Tp.brand
            )
        }
    }

    // 今天尚无完成：显示直接进入对话的入口卡片
    if (todays.isEmpty() && isToday) {
        // The talk store's load runs once for each store instance; with no store, nothing loads
        // and the voice stays null.
        val talkStoreLocal = svc.talkStore
        LaunchedEffect(talkStoreLocal) { talkStoreLocal?.load() }
        val st = talkStoreLocal?.state?.collectAsState()
        val voice = st?.value?.settings?.voice
        // The lambda is remembered per nav and ends with Unit so it fits the () -> Unit onClick
        // type. It pushes a fresh Talk route onto the Today tab.
        val onTalk = remember(nav) { { nav.push(RootTab.TODAY, ArchiveRoute.Talk()); Unit } }
        TpCard(
            modifier = Modifier.testTag("todayTalk").clickable(role = Role.Button, onClick = onTalk)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.compact)) {
                PartnerAvatar(voice, "伙伴")
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    BasicText("AI 多玩伴对话", style = TpText.cardTitle)
                    BasicText(text = "可随时让 AI 多玩伴说：一起学" + "AI 对话伴" + "新单词", style = TpText.body)
                    BasicText(text = "先来一句 →", style = TpText.caption)
                }
            }
        }
    }
    // 完成记录列表
    todays.forEach { c ->
        val dlg = catalog.scenes.flatMap { it.dialogs }.firstOrNull { it.id == c.dialogId }
        // Each completion's dialog is looked up by id across every scene's dialogs. When no dialog
        // matches, the generic names "场景练习" and "伙伴" are used.
        TpCard(modifier = Modifier.padding(vertical = TpSpace.small)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.compact)) {
                // 伙伴头像使用角色音色
                PartnerAvatar(dlg?.role?.voice, dlg?.role?.name ?: "伙伴")
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    BasicText(dlg?.name ?: "场景练习", style = TpText.cardTitle)
                    BasicText("和 ${dlg?.role?.name ?: "伙伴"} 聊了 ${c.rounds} 轮", style = TpText.body)
                    // Filled stars plus empty stars always total three, e.g. 2 stars gives "★★☆
                    // 2/3".
                    BasicText("★".repeat(c.stars) + "☆".repeat(3 - c.stars) + " ${c.stars}/3", style = TpText.caption)
                }
            }
        }
    }
}

// Content of the Today practice card: partner avatar, prompt text and a chevron.
@Composable private fun ColumnScope.todayPracticeCard(avatar: String) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PartnerAvatar(avatar, "Sam")
        BasicText("和 Sam 聊聊今天吧", Modifier.weight(1f), style = TpText.cardTitle)
        BasicText("›", style = TpText.caption)
    }
}

/**
 * The only writer of the browsed month, used both when the calendar opens and by the grid's
 * arrows. The new value recomposes MonthGrid with that month.
 */
private fun setTodayMonth(month: YearMonth, state: MutableState<YearMonth>) {
    state.value = month
}

private fun dayCellValue(value: State<Float>): Float = value.value
