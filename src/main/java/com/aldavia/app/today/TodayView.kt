package com.aldavia.app.today

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import com.aldavia.app.LocalAppServices
import com.aldavia.app.ArchiveNav
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.archive.SectionHeader
import com.aldavia.app.progress.DailyWordCard
import com.aldavia.app.progress.progressData
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShadow
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.domain.opensPoster
import java.time.YearMonth

@Composable
fun TodayView(
    nav: ArchiveNav,
    notice: String? = null,
    onDismissNotice: () -> Unit = {},
    onSpeaking: () -> Unit = {},
) {
    val services = LocalAppServices.current
    val repository = services.archive
    // Saved across recreation, so an open month picker stays open after rotation.
    val monthExpanded = rememberSaveable { mutableStateOf(false) }
    // Seeded from the shown day once; later changes to nav.day do not move the picker month.
    val pickerMonth = remember { mutableStateOf(YearMonth.from(nav.day)) }
    val today = services.beijingToday
    val streak = progressData().streak(today!!)
    val isToday = nav.day == today
    // Recomputed only when the repository or the shown day changes, so other recompositions reuse
    // the loaded timeline.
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
            // When viewing today after a missed yesterday, this fixed headline replaces meta's
            // text, so the reset streak count is shown directly.
            val headline = if (isToday && streak.missedYesterday) {
                "今天 · 🔥 连续 ${streak.current} 天"
            } else {
                meta(nav.day, today, streak.current, today in streak.practiceDays)
            }
            val accent = Tp.ink
            BasicText(
                text = buildAnnotatedString {
                    // The bold span is capped at the headline length, so a headline shorter than
                    // two characters (or empty) still gives a valid range.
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

        // The streak notice belongs to today only and is hidden on past days.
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

        // Shown only while the caller passes a notice. Closing it is left to the caller through
        // onDismissNotice.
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

        // Keyed on expanded. The new content grows from 60% at the top centre and fades in, while
        // the old content fades out over 150 ms.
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

        // With a hero, the word card, practice and photo list follow it. Without one, only past
        // days get the empty-day text.
        timeline.hero?.let { hero ->
            HeroCard(
                entry = hero,
                expanded = isToday,
                modifier = Modifier.padding(top = TpSpace.compact),
                onClick = { open(nav, if (hero.opensPoster) ArchiveRoute.Poster(hero.id) else ArchiveRoute.Photo(hero.id)) }
            )
            DailyWordCard(date = nav.day, onClick = { open(nav, ArchiveRoute.DailyWord(nav.day)) })
            TodayPractice(nav, onSpeaking)
            SectionHeader(
                title = "${if (isToday) "今天拍的" else "这天拍的"} · ${timeline.photoCount} 张",
                subtitle = "同场景自动合并"
            )
            Timeline(timeline.groups) { group -> open(nav, ArchiveRoute.Photo(group.id)) }
        } ?: run {
            if (!isToday) {
                BasicText(
                    text = "这天没有拍照",
                    modifier = Modifier.fillMaxWidth().padding(vertical = TpMeasure.calendarCell),
                    style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size14, textAlign = TextAlign.Center)
                )
            }
        }

        // Shows the word card and practice when there is no hero, so they appear exactly once on
        // every day.
        if (timeline.hero == null) {
            DailyWordCard(date = nav.day, onClick = { open(nav, ArchiveRoute.DailyWord(nav.day)) })
            TodayPractice(nav, onSpeaking)
        }

        // Tagged end marker, so tests can scroll to or assert the bottom of the page.
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier
                .fillMaxWidth()
                .height(TpSpace.hairline)
                .testTag("today-end")
        )
    }
}

/**
 * Ordered Monday to Sunday.
 */
private val weekNames = listOf("一", "二", "三", "四", "五", "六", "日")
