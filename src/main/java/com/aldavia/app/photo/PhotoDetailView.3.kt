package com.aldavia.app.photo

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import com.aldavia.designsystem.BackChevron
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.DiaryEntry

/** 照片详情（设计对齐度 P1 低保真接线）：顶栏（返回 / 场景标 / 更多）在上；大图区写实渐变；本条 · 场景识别卡（渐变图标 / 物体自白 / 应用教法按钮）；口语评估；教法块。底部留白给「继续对话」灰色按钮（点击先不接功能）。 */
@Composable
fun PhotoDetailView(
    entry: DiaryEntry,
    onBack: () -> Unit,
    onPractice: () -> Unit,
    onApplyDrill: (com.aldavia.domain.FeedbackItem) -> Unit,
    onSceneTap: () -> Unit = {},
    onDelete: () -> Unit = {}   // 删除：过进行中的"确认删除？"，确认后回调
) {
    // 防线：0 反馈 / 0 练句时「进入练习」不可点（避免无源素材），VM 层 applyDrillFromFeedback 也 guard null
    // 删除态：true=等二次确认；false=常态。删除瞬间(confirm)立即返回列表，页不再留存
    var confirmingDelete by remember { mutableStateOf(false) }
    val feedback = entry.feedbacks.firstOrNull()
    // Only the first feedback is checked. It counts as a drill only when both prefixHi and
    // originalHi have non-blank text. An empty feedbacks list gives null and falls back to the
    // surface view.
    val hasDrill = feedback != null && feedback.prefixHi.isNotBlank() && feedback.originalHi.isNotBlank()
    if (!hasDrill) {
        DetailSurfaceContent(entry, onBack, onPractice, onSceneTap,
            onRequestDelete = { confirmingDelete = true }, onConfirmDelete = onDelete)
        // 移除确认 Dialog（新照片无反馈同样经删除确认）
        if (confirmingDelete) DeleteConfirmDialog(onCancel = { confirmingDelete = false }, onConfirm = { confirmingDelete = false; onDelete() })
    } else {
        // hasDrill being true means feedback was non-null, so the !! cannot throw here. Delete and
        // scene callbacks are not passed to DrillView, so this branch offers no delete.
        com.aldavia.feature.drill.DrillView(
            feedback = feedback!!,
            dateStamp = dateStamp(entry.capturedAt),
            onBack = onBack,
            onDone = onPractice
        )
    }
}

/** 顶栏：返回 / 场景标（可点）/ 更多。 */
@Composable
private fun TopBar(entry: DiaryEntry, onBack: () -> Unit, onScene: () -> Unit, onMore: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = TpSpace.regular),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BackChevron("返回", Tp.ink, onBack)
        // This spacer and the one after the chip have equal weight, so the chip sits centered.
        // With no scene, they still push the More button to the end.
        Spacer(Modifier.weight(1f))
        val scene = entry.scene
        if (scene != null) {
            // Clip comes before clickable so the press feedback stays inside the circle. Padding
            // comes after clickable so the padded area is also tappable.
            BasicText(
                text = "${scene.zh} · ${scene.en} ›",
                modifier = Modifier
                    .background(Tp.blueSoft, CircleShape)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onScene)
                    .testTag("sceneChip")
                    .semantics { contentDescription = "${scene.zh}场景" }
                    .padding(TpMeasure.inset, TpMeasure.ringStroke),
                style = TextStyle(color = Tp.blue, fontSize = TpFontSize.size12, fontWeight = FontWeight.Bold)
            )
        }
        Spacer(Modifier.weight(1f))
        Box(
            modifier = Modifier
                .size(TpSpace.touch)
                .clickable(role = Role.Button, onClick = onMore)
                .semantics { contentDescription = "更多" },
            contentAlignment = Alignment.CenterEnd
        ) {
            // 「更多」图标：三个等距圆点，首尾圆点贴边
            Canvas(Modifier.size(TpSpace.page, TpMeasure.tight)) {
                val radius = TpMeasure.strongOutline.toPx()
                // Centers run from radius to width minus radius in equal steps, so the outer dots
                // touch the edges. For example, width 24px and radius 2px give centers at 2, 12
                // and 22.
                for (i in 0 until 3) {
                    drawCircle(
                        color = Tp.ink,
                        radius = radius,
                        center = Offset(i * (size.width - 2f * radius) / 2f + radius, size.height / 2f)
                    )
                }
            }
        }
    }
}

// 时间戳是运行时值——按惯例不进字符串资源（同 JournalView 时间格式化），域格式化带行尾注释豁免 i18n-roots
private fun dateStamp(capturedAt: Long): String =
    java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.getDefault()).format(java.util.Date(capturedAt)) // i18n-allow: 运行时时间戳格式化(yyyy.MM.dd)，同 JournalView formatTime 豁免
