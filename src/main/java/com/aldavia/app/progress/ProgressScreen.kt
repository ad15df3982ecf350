/*
 * Renders the learner's progress as a compact summary card and a full scrollable progress page,
 * both built with Compose. Each reads ProgressData through progressData() and dates everything
 * from the app's beijingToday. Streaks, weekly averages, improvements and milestones are derived
 * through domain rules. DayMark draws one calendar cell whose look depends on streak membership,
 * activity count and whether it is today; CheckInDots lays these out for the last seven days and
 * ProgressScreen for a five-week grid. Chart scales one or two series into a canvas with axis
 * labels and weekly captions, and drawSeries does the line and area drawing.
 */
package com.aldavia.app.progress

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.window.Dialog
import com.aldavia.app.LocalAppServices
import com.aldavia.app.speaking.SpeakText
import com.aldavia.designsystem.CardVariant
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.Encouragement
import com.aldavia.domain.MilestoneRules
import com.aldavia.domain.ProgressData
import com.aldavia.domain.ProgressRules
import com.aldavia.domain.StreakResult
import com.aldavia.domain.WordStatus
import com.aldavia.domain.monday
import com.aldavia.domain.vocabularyInsight
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Returns the progress store's current state and recomposes callers when it changes; without a
 * store or state, an empty default ProgressData is returned.
 */
@Composable
fun progressData(): ProgressData = LocalAppServices.current.progressStore?.state?.collectAsState()?.value ?: ProgressData()

/**
 * The whole card is clickable through onOpen and shows three metrics: this week's pronunciation
 * average, the number of mastered words in the archive, and the total sentences spoken across all
 * recorded days.
 */
@Composable
fun ProgressSummary(onOpen: () -> Unit) {
    val app = LocalAppServices.current; val data = progressData()
    TpCard(Modifier.clickable(onClick = onOpen), CardVariant.Large) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            SpeakText("我的进步", 20, modifier = Modifier.weight(1f)); SpeakText("查看全部 ›", 13, Tp.soft)
        }
        SpeakText(Encouragement.text(data, app.beijingToday), 15, Tp.ok)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            // A null average is shown as a dash; otherwise the value is truncated, not rounded, so
            // 87.9 shows as 87.
            Metric(data.average(app.beijingToday)?.toInt()?.toString() ?: "—", "本周发音均分", Modifier.weight(1f))
            Metric(app.archive.words.values.count { it.status == WordStatus.MASTERED }.toString(), "已掌握单词", Modifier.weight(1f))
            Metric(data.days.values.sumOf { it.spoken }.toString(), "句英语 · 累计", Modifier.weight(1f))
        }
        CheckInDots(data, app.beijingToday)
    }
}

@Composable
private fun Metric(value: String, label: String, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) { SpeakText(value, 26); SpeakText(label, 12, Tp.soft) }
}

/**
 * Lays out seven columns from six days ago to today, so today is rightmost; the streak is computed
 * once and shared by every cell.
 */
@Composable
fun CheckInDots(data: ProgressData, today: LocalDate) {
    val streak = data.streak(today)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        (6 downTo 0).forEach { offset ->
            val date = today.minusDays(offset.toLong())
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes
                // the seven-character label string; Wednesday gives index 2.
                SpeakText("一二三四五六日"[date.dayOfWeek.value - 1].toString(), 12, Tp.soft)
                DayMark(date, data, streak)
            }
        }
    }
}

/**
 * Draws one day cell, a small circle or, when large, a rounded square, and labels it for
 * accessibility with make-up taking priority over practice in the description. The fill comes from
 * the day's activity count and streak membership. A dashed outline marks make-up days and a solid
 * ring marks today.
 */
@Composable
private fun DayMark(date: LocalDate, data: ProgressData, streak: StreakResult, large: Boolean = false) {
    val makeup = date in streak.makeupDays; val practice = date in streak.practiceDays; val today = LocalAppServices.current.beijingToday == date
    Box(Modifier.size(if (large) TpSpace.page else TpSpace.small).semantics { contentDescription = "$date ${if (makeup) "补签" else if (practice) "已打卡" else "未打卡"}" }, contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Days with three or more activities are always filled with the full brand colour
            val level = data.days[date.toString()]?.activityCount ?: 0
            // The branches are checked in order, so a large practiced cell with 2 activities gets
            // the soft brand colour while one with 3 gets the full brand colour; small practiced
            // cells are always full brand, and unpracticed days use the line colour.
            val fill = when {
                level >= 3 -> Tp.brand
                practice && large -> Tp.brandSoft
                practice -> Tp.brand
                else -> Tp.line
            }
            if (large) drawRoundRect(fill, cornerRadius = CornerRadius(4f,4f)) else drawCircle(fill)
            // The dashed make-up outline is drawn after the fill so it sits on top of it.
            val stroke = Stroke(TpSpace.hairline.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f,4f)))
            if (makeup) if (large) drawRoundRect(Tp.brand, cornerRadius = CornerRadius(4f,4f), style = stroke) else drawCircle(Tp.brand, style = stroke)
            // The today ring is drawn last so it covers any make-up dash; large cells use the
            // outline width, small ones the hairline.
            if (today) if (large) drawRoundRect(Tp.ink, cornerRadius = CornerRadius(4f,4f), style = Stroke(TpMeasure.outline.toPx())) else drawCircle(Tp.ink, style = Stroke(TpSpace.hairline.toPx()))
        }
        if (large && makeup) SpeakText("补", 10, Tp.soft)
    }
}

/**
 * Builds the full progress page. The share icon calls onSummary, and onPractice and onWords are
 * only reachable from the pronunciation and vocabulary cards.
 */
@Composable
fun ProgressScreen(onBack: () -> Unit, onSummary: () -> Unit, onPractice: () -> Unit, onWords: () -> Unit) {
    val app = LocalAppServices.current; val data = progressData(); val today = app.beijingToday; val streak = data.streak(today)
    // Only the keys of these favorites are used, to widen the seen-word count; an absent
    // daily-words service contributes nothing.
    val daily = app.dailyWords?.state?.collectAsState()?.value?.favorites ?: emptyMap()
    val mastered = app.archive.words.values.count { it.status == WordStatus.MASTERED }
    Column(
        Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.page),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            TpIconButton(TpIcons.back, "返回", onBack); SpeakText("我的进步", 22, modifier = Modifier.weight(1f)); TpIconButton(TpIcons.share, "分享", onSummary)
        }
        TpCard(variant = CardVariant.Large, color = Tp.brandSoft) { SpeakText(Encouragement.text(data, today), 22) }
        TpCard(variant = CardVariant.Large) {
            SpeakText("坚持", 20)
            Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.section), verticalAlignment = Alignment.Top) {
                Metric("${streak.current} 天", "当前连续"); Metric("${streak.longest} 天", "最长连续")
            }
            // The grid starts four weeks before monday(today), and its five rows of seven cover
            // offsets 0 to 34 days from that start; dates after today are drawn like any
            // unpracticed day.
            val firstWeek = monday(today).minusWeeks(4)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                "一二三四五六日".forEach { SpeakText(it.toString(), 12, Tp.soft) }
            }
            Column(verticalArrangement = Arrangement.spacedBy(TpMeasure.tight), horizontalAlignment = Alignment.Start) {
                repeat(5) { week ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        // Row and column give the day offset; week 2, day 3 is 17 days after
                        // firstWeek.
                        repeat(7) { day -> val date = firstWeek.plusDays((week * 7 + day).toLong()); DayMark(date, data, streak, true) }
                    }
                }
            }
            // Counts practice days on or after the grid's first date.
            SpeakText("最近 5 周练了 ${streak.practiceDays.count { it >= firstWeek }} 天", 14)
            SpeakText(if (streak.usedThisWeek) "本周补签已用 · 下周一恢复" else "本周补签机会 1 次 · 未使用", 12, Tp.soft)
        }
        TpCard(variant = CardVariant.Large) {
            SpeakText("发音 · 近 6 周", 20)
            // Six weekly averages, oldest first, one per week from five weeks ago to the current
            // week; any entry may be null.
            val weekly = (5L downTo 0L).map { data.average(monday(today).minusWeeks(it)) }
            // With fewer than two weeks of data a prompt and practice button replace the chart.
            if (weekly.count { it != null } < 2) {
                SpeakText("再练几天，这里会出现你的发音曲线")
                TpButton("去练口语 ›", onPractice)
            } else Chart(weekly)
            data.best()?.let {
                SpeakText("最好一句 ${it.score} 分", 18); SpeakText(it.english, 16)
            }
            SpeakText("读准的词 ${data.meta.accurateWords.size} 个", 16)
            ProgressRules.improvements(data, today).forEach {
                // Each line shows the phone, its examples joined by a dot, and the before and
                // after scores truncated to whole numbers.
                SpeakText("/${it.phone}/  ${it.examples.joinToString(" · ")}  ${it.before.toInt()} → ${it.after.toInt()}", 14, Tp.ok)
            }
        }
        TpCard(variant = CardVariant.Large) {
            SpeakText("词汇", 20)
            // The key sets are united first, so a word in both the archive and the favorites
            // counts once.
            val seenCount = (app.archive.words.keys + daily.keys).size; SpeakText("见过 $seenCount    已掌握 $mastered", 22)
            val curve = ProgressRules.vocabularyCurve(data, today)
            // Seen and mastered words share an absolute scale starting at zero; seen is drawn in
            // the soft colour and mastered on top in the success colour.
            Chart(curve.map { it.seen.toDouble() }, curve.map { it.mastered.toDouble() }, false)
            // The insight line appears only when a sentence is produced; collected dates are read
            // from the current state value without subscribing to it.
            vocabularyInsight(app.archive, app.dailyWords?.state?.value?.collectedDates ?: emptyMap(), today).sentence?.let {
                SpeakText(it, 14, Tp.soft)
            }
            TpButton("去相册看单词 ›", onWords)
        }
        TpCard(variant = CardVariant.Large) {
            SpeakText("开口", 20)
            SpeakText("累计说了 ${data.days.values.sumOf { it.spoken }} 句英语")
            // The coaching block appears only when some coaching sentence was recorded; its
            // breakdown lists only nonzero categories and is omitted when both are zero.
            data.days.values.sumOf { it.coachCount }.takeIf { it > 0 }?.let {
                SpeakText("用自己的话说出了 $it 句英语"); val daily = data.days.values.sumOf { day -> day.coachDaily }; val ielts = data.days.values.sumOf { day -> day.coachIelts }
                val parts = listOfNotNull(if (daily > 0) "日常 $daily 句" else null, if (ielts > 0) "雅思 7+ $ielts 句" else null)
                if (parts.isNotEmpty()) SpeakText("其中${parts.joinToString(" · ")}", 14, Tp.soft)
            }
            SpeakText("完成 ${data.days.values.sumOf { it.scenes }} 段场景对话")
            val stars = app.speaking?.data?.dialogs?.values?.sumOf { it.bestStars } ?: 0
            SpeakText("拿到 $stars 颗星星")
            // Each day's rounds with Sam count both regular and temporary talks.
            val totalTalks = data.days.values.sumOf { it.talk + it.temporaryTalk }
            SpeakText("和 Sam 聊了 $totalTalks 轮")
            // Takes the longest single-day streak of rounds, 0 when there are no days, and praises
            // it only from 3 rounds up.
            val longest = data.days.values.maxOfOrNull { it.longestTalk } ?: 0
            if (longest >= 3) {
                SpeakText("你已经能和 Sam 连着聊 $longest 轮了", 14, Tp.soft)
            }
        }
        TpCard(variant = CardVariant.Large) {
            // The unlocked count comes from recorded milestone entries, while the total comes from
            // the evaluated list.
            val unlocked = data.meta.milestones.size
            val dialogs = app.speaking?.data?.dialogs ?: emptyMap()
            val milestones = MilestoneRules.evaluate(data, today, mastered, dialogs, app.speaking?.catalog)
            SpeakText("里程碑 · 已获得 $unlocked / ${milestones.size}", 20)
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalAlignment = Alignment.Top,
            ) {
                milestones.forEachIndexed { index, milestone ->
                    val open = remember(milestone.id) { mutableStateOf(false) }
                    val unlockedDate = data.meta.milestones[milestone.id]
                    Column(Modifier.width(TpMeasure.sourcePhoto).clickable { open.value = true }, horizontalAlignment = Alignment.CenterHorizontally) {
                        MilestoneSticker(milestone.id, milestone.name, unlockedDate != null, index)
                        SpeakText(milestone.name, 12, if (unlockedDate == null) Tp.soft else Tp.ink)
                        // An unlocked milestone shows its stored date reformatted as month.day; a
                        // locked one shows the remaining amount clamped at zero, so target 7 with
                        // current 9 shows 0.
                        if (unlockedDate != null) SpeakText("${LocalDate.parse(unlockedDate).format(DateTimeFormatter.ofPattern("MM.dd"))} 获得", 11, Tp.soft)
                        else SpeakText("还差 ${(milestone.target - milestone.current).coerceAtLeast(0)}", 11, Tp.soft)
                    }
                    // Dismissing the dialog and tapping its button both clear the same flag.
                    if (open.value) Dialog(onDismissRequest = { open.value = false }) {
                        TpCard {
                            SpeakText(milestone.name, 22); SpeakText(milestone.description)
                            SpeakText(unlockedDate?.let { "获得日期：$it" } ?: "当前 ${milestone.current} / ${milestone.target}")
                            TpButton("好的", { open.value = false })
                        }
                    }
                }
            }
        }
        SpeakText("数据只保存在这台手机上，换手机后不会同步", 12, Tp.soft)
    }
}

/**
 * In percent mode the scale runs from 100 down to the lowest primary value capped at 60; otherwise
 * it runs from 0 to the largest value in either series. The three axis labels are the top, the
 * midpoint and the bottom. Six weekly captions are always drawn beneath, however many points the
 * series have.
 */
@Composable
private fun Chart(primary: List<Double?>, secondary: List<Double?> = emptyList(), percent: Boolean = true) {
    val app = LocalAppServices.current; val today = app.beijingToday
    // In absolute mode the top is at least 1, or exactly 1 when every value is null, so the range
    // is never zero.
    val top = if (percent) 100.0 else (primary + secondary).filterNotNull().maxOrNull()?.coerceAtLeast(1.0) ?: 1.0
    // A lowest score of 72 leaves the bottom at 60, while a lowest of 45 lowers it to 45 so the
    // point stays inside the chart.
    val bottom = if (percent) minOf(60.0, primary.filterNotNull().minOrNull() ?: 60.0) else 0.0
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(
            Modifier.height(TpMeasure.sourcePhoto),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            SpeakText(top.toInt().toString(), 10, Tp.soft); SpeakText(((top + bottom) / 2).toInt().toString(), 10, Tp.soft); SpeakText(bottom.toInt().toString(), 10, Tp.soft)
        }
        Canvas(
            Modifier
                .weight(1f)
                .height(TpMeasure.sourcePhoto)
                .padding(TpSpace.small)
                .semantics { contentDescription = "近六周：${primary.joinToString { v -> v?.toInt()?.toString() ?: "无数据" }}" },
        ) {
            // The three dashed guides sit at the top, middle and bottom of the canvas, matching
            // the three axis labels spaced between them.
            repeat(3) { row ->
                val y = size.height * row / 2f
                drawLine(
                    Tp.line,
                    Offset(0f, y),
                    Offset(size.width, y),
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(3f, 5f)),
                )
            }
            // A single series is drawn in the success colour; with two, the primary is softened
            // and the secondary drawn over it.
            drawSeries(bottom, top, primary, if (secondary.isEmpty()) Tp.ok else Tp.brandSoft)
            drawSeries(bottom, top, secondary, Tp.ok)
        }
    }
    // Captions run from five weeks ago to the current week, which is labelled 本周; the others show
    // the month and day of that week's monday(today) offset, such as 3/4.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        (5 downTo 0).forEach { weeks ->
            val date = monday(today).minusWeeks(weeks.toLong())
            SpeakText(if (weeks == 0) "本周" else "${date.monthValue}/${date.dayOfMonth}", 10, Tp.soft)
        }
    }
}

// Draws a line series with a translucent area under each segment; null values leave gaps
private fun DrawScope.drawSeries(bottom: Double, top: Double, values: List<Double?>, color: Color) {
    val points = values.mapIndexed { index, value ->
        value?.let {
            // Points are spread evenly across the width; with six values, index 2 sits at two
            // fifths. The coerceAtLeast keeps a single value from dividing by zero and places it
            // at x = 0.
            val x = size.width * index / (values.size - 1).coerceAtLeast(1)
            // The bottom value maps to the canvas floor and the top value to y = 0; with bottom 60
            // and top 100, a score of 80 lands at half height.
            val y = size.height * (1.0 - (it - bottom) / (top - bottom)).toFloat()
            Offset(x, y)
        }
    }
    // Each adjacent pair gets a translucent area down to the floor and a connecting line; a null
    // on either side skips the pair.
    points.zipWithNext().forEach { (left, right) ->
        if (left != null && right != null) {
            drawPath(Path().apply { moveTo(left.x, size.height); lineTo(left.x, left.y); lineTo(right.x, right.y); lineTo(right.x, size.height); close() }, color.copy(alpha = 0.15f))
            drawLine(color, left, right, strokeWidth = TpMeasure.strongOutline.toPx())
        }
    }
    // Dots are drawn for every present value, so an isolated week without neighbours still shows
    // up.
    points.filterNotNull().forEach { drawCircle(color, radius = TpMeasure.strongOutline.toPx(), center = it) }
}
