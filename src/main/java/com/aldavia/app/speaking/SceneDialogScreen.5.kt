package com.aldavia.app.speaking

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType
import com.aldavia.domain.StarRule
import com.aldavia.network.ReviewLine
import kotlin.math.sin

@Composable
private fun SceneReview(
    conversation: SceneConversation,
    model: SpeakingModel,
    onDone: () -> Unit,
    onAgain: () -> Unit,
    onPractice: (List<ReviewLine>) -> Unit,
) {
    val review = conversation.review
    val count = conversation.reviewLines?.size ?: 0
    // Merges the best line with the others, drops any index outside the review lines, and keeps
    // one entry per index, so a best line also listed in others is practised once. With no review
    // lines, count is 0 and the list is empty.
    val underline = (listOfNotNull(review?.best) + review?.others.orEmpty())
        .filter { it.index in 0 until count }
        .distinctBy { it.index }
    // The range check keeps the lookup into reviewLines below in bounds. An out-of-range best
    // hides the whole card.
    val best = review?.best?.takeIf { it.index in 0 until count }
    var showAll by remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.cardSmall),
    ) {
        TpCard(background = Tp.okSoft) {
            Column(
                Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                SpeakText(conversation.dialog.role.name, 24)
                val tasks = conversation.tasks
                // An empty task list counts as all done. The text assumes three tasks either way.
                val done = tasks.isEmpty() || tasks.all { it }
                SpeakText(
                    if (done) "3 件事都完成了" else "完成了 ${tasks.count { it }}/3 件事",
                    28,
                )
                SpeakText(
                    "和 ${conversation.dialog.role.name} 聊了 ${conversation.successful.size} 轮",
                    15,
                    Tp.soft,
                )
                // Null stars means scoring is still running. The practise, again and done buttons
                // stay disabled until a value arrives.
                if (conversation.stars == null) {
                    SpeakText("正在评分…", 18)
                } else {
                    StarRating(
                        conversation.stars!!,
                        StarRule.reason(tasks.count { it }, conversation.scores.map { it.overall }),
                    )
                }
            }
        }
        TaskChips(conversation, full = false)
        if (conversation.saveError) {
            SpeakText("练习记录暂时没存好", 15, Tp.warn)
        }
        if (best != null) {
            SceneCard {
                SpeakText("最值得改的一句", 20)
                SpeakText(conversation.reviewLines.orEmpty()[best.index], 17, Tp.soft)
                BasicText(
                    best.better,
                    style = TpType.serif(TpFontSize.size22).copy(color = Tp.ink),
                )
                best.why?.let { SpeakText(it, 16, Tp.soft) }
                Row(
                    horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                ) {
                    SpeakerAction(
                        onPlay = { source ->
                            conversation.playback.play(
                                best.better,
                                conversation.dialog.role.voice, 1.0, conversation.session, source,
                            )
                        },
                    )
                    ActionText("跟读这句") { onPractice(listOf(best)) }
                }
            }
        }
        when {
            // Only the first matching branch shows. An empty sentence list wins over a failed or
            // pending review, and the "already natural" text needs a loaded review with no valid
            // lines.
            conversation.reviewLines?.isEmpty() == true ->
                SpeakText("这次没有可点评的句子", 18)
            review == null && conversation.reviewError ->
                ActionText("点评暂时没拿到，点击重试", onClick = conversation::loadReview)
            review == null ->
                SpeakText("正在整理点评…", 15, Tp.soft)
            underline.isEmpty() ->
                SpeakText("这次表达已经很自然了", 18)
        }
        // The label counts every entry in others. The expanded list below shows only those whose
        // index is in range.
        if (review != null && review.others.isNotEmpty()) {
            ActionText("另外 ${review.others.size} 处可以更自然 · 查看 ›") { showAll = !showAll }
            if (showAll) {
                review.others.filter { it.index in 0 until count }.forEach { line ->
                    SceneCard { SpeakText(line.better, 19) }
                }
            }
        }
        if (underline.isNotEmpty()) {
            SceneButton(
                "把错的 ${underline.size} 句再练一遍",
                enabled = conversation.stars != null,
            ) { onPractice(underline) }
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
        ) {
            TpButton("再聊一次", onAgain, Modifier.weight(1f), enabled = conversation.stars != null, true)
            TpButton("完成", onDone, Modifier.weight(1f), enabled = conversation.stars != null, true)
        }
    }
}

@Composable
private fun Microphone(progress: Float, onClick: () -> Unit) {
    val infinite = rememberInfiniteTransition(label = "mic")
    // Reverse mode runs 0 to 1 over 600 ms, then back, so the wave never jumps.
    val wave = infinite.animateFloat(0f, 1f, infiniteRepeatable(tween(600), RepeatMode.Reverse), label = "w").value
    val color = ringColor(progress)
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .heightIn(min = 56.dp)
            .height(72.dp)
            .width(132.dp)
            .clip(CircleShape)
            .background(color)
            .clickable(onClick = onClick)
            .semantics {
                contentDescription = "开始说话"
                role = Role.Button
            },
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.CenterVertically) {
            // At full wave the bars reach 12 + 18 = 30 dp, 12 + 25 = 37 dp and 12 + 32 = 44 dp.
            // The middle bar is drawn 1 dp wider.
            repeat(3) { index ->
                Box(
                    Modifier.heightIn(min = 3.dp).height((12 + wave * (18 + index * 7)).dp)
                        .width(if (index == 1) 6.dp else 5.dp)
                        .clip(CircleShape)
                        .background(Tp.bg),
                )
            }
            Spacer(Modifier.width(5.dp))
            Canvas(Modifier.widthIn(min = 44.dp).width(56.dp).heightIn(min = 22.dp).height(28.dp)) {
                // 0..points draws 35 segments, so x spans the full width from 0 to size.width.
                // Each segment joins the curve at i and at i + 2, giving short slanted strokes.
                val points = 34
                fun y(frequency: Int) = size.height / 2f + sin(wave * 6f + frequency * .45f) * size.height * .28f
                for (i in 0..points) {
                    val x = i * size.width / points
                    // Alpha rises from 0.35 at progress 0 to 1.0 at progress 1.
                    drawLine(Tp.bg.copy(.35f + progress * .65f), Offset(x, y(i)), Offset(x, y(i + 2)), 2.2f)
                }
            }
        }
    }
}

/**
 * While played is true, frame flips once per frame, so any caller reading it recomposes every
 * frame. The effect restarts when played or turnKey changes. When played is false the loop exits
 * and frame keeps its last value.
 */
@Composable
private fun useTurnTicker(played: Boolean, turnKey: String?): Boolean {
    var frame by remember { mutableStateOf(false) }
    LaunchedEffect(played, turnKey) {
        while (played) {
            withFrameNanos { }
            frame = !frame
        }
    }
    return frame
}

@Composable
private fun TaskChips(conversation: SceneConversation, full: Boolean) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the first three dialog tasks get chips. A missing completion flag counts as not
        // done.
        conversation.dialog.tasks.take(3).forEachIndexed { index, task ->
            val done = conversation.tasks.getOrElse(index) { false }
            Row(
                Modifier.weight(1f)
                    .heightIn(min = 32.dp)
                    .clip(CircleShape)
                    .background(if (done) Tp.okSoft else Tp.bgRaised)
                    .conditional(done) { border(1.dp, Tp.ok, CircleShape) }
                    .padding(horizontal = if (full) 18.dp else 14.dp),
                horizontalArrangement = Arrangement.spacedBy(if (full) 10.dp else 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(16.dp).clip(CircleShape).background(Tp.bg),
                    contentAlignment = Alignment.Center,
                ) {
                    if (done) Canvas(Modifier.size(8.dp, 6.dp)) {
                        val stroke = Stroke(2.1f, cap = StrokeCap.Round)
                        // The check mark is two round-capped strokes: down from (0, 0.55h) to
                        // (0.35w, h), then up to the top-right corner.
                        drawLine(Tp.ok, Offset(0f, size.height * .55f), Offset(size.width * .35f, size.height), stroke.width, cap = stroke.cap)
                        drawLine(Tp.ok, Offset(size.width * .35f, size.height), Offset(size.width, 0f), stroke.width, cap = stroke.cap)
                    } else {
                        Box(Modifier.size(6.dp).clip(CircleShape).background(Tp.line))
                    }
                }
                // The compact form labels only the first chip "任务 1 ✓". The others read "2 ✓" and
                // "3 ✓" to fit the row.
                SpeakText(
                    if (full) task.label else if (index == 0) "任务 ${index + 1} ✓" else "${index + 1} ✓",
                    if (full) 17 else 13,
                    if (done) Tp.ok else Tp.soft,
                    weight = FontWeight.Medium,
                )
            }
        }
    }
}
