/*
 * Shows the detail screen for a photo diary entry and picks one of two layouts from the entry's
 * first feedback item. If that item has non-blank prefixHi and originalHi, the screen becomes the
 * drill view, stamped with the capture date in yyyy.MM.dd form using the default locale and time
 * zone. Otherwise the detail surface is shown, and deletion runs through a remembered confirm flag
 * and a dialog. A separate sheet body lays out a delete prompt whose two buttons are gated by the
 * danger role's reason.
 */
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
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Text
import com.aldavia.designsystem.TpCard
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpType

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
    // Only the first feedback counts. An entry with no feedback yields null, which leads to the
    // detail surface branch.
    val feedback = entry.feedbacks.firstOrNull()
    // Both texts must be non-blank. A feedback whose prefixHi is "  " fails this check just like a
    // missing feedback, so the drill never opens on blank source text.
    val hasDrill = feedback != null && feedback.prefixHi.isNotBlank() && feedback.originalHi.isNotBlank()
    if (!hasDrill) {
        // Deletion has two routes here. onRequestDelete only raises the confirm flag, while
        // onConfirmDelete calls onDelete directly without the dialog. The dialog's confirm clears
        // the flag before calling onDelete.
        DetailSurfaceContent(entry, onBack, onPractice, onSceneTap,
            onRequestDelete = { confirmingDelete = true }, onConfirmDelete = onDelete)
        // 移除确认 Dialog（新照片无反馈同样经删除确认）
        if (confirmingDelete) DeleteConfirmDialog(onCancel = { confirmingDelete = false }, onConfirm = { confirmingDelete = false; onDelete() })
    } else {
        // The non-null assertion holds because hasDrill is only true when feedback is non-null.
        // Finishing the drill reports through onPractice.
        com.aldavia.feature.drill.DrillView(
            feedback = feedback!!,
            dateStamp = dateStamp(entry.capturedAt),
            onBack = onBack,
            onDone = onPractice
        )
    }
}

// 时间戳是运行时值——按惯例不进字符串资源（同 JournalView 时间格式化），域格式化带行尾注释豁免 i18n-roots
private fun dateStamp(capturedAt: Long): String =
    java.text.SimpleDateFormat("yyyy.MM.dd", java.util.Locale.getDefault()).format(java.util.Date(capturedAt)) // i18n-allow: 运行时时间戳格式化(yyyy.MM.dd)，同 JournalView formatTime 豁免

// Body of the other program's delete sheet (its DeleteSheet shell is the one this app keeps).
@Composable
private fun androidx.compose.animation.AnimatedVisibilityScope.DeleteSheetBody(open: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
        // The danger role comes from the composition local, and its reason is shared by both
        // buttons below.
        val danger = LocalDanger.current
        // Modifier order matters. Background and padding follow fillMaxSize and accessTraps, so
        // the shaped background covers the whole sheet while the content is inset by the page
        // padding.
        Column(
            Modifier.fillMaxSize().accessTraps(blocked = open).background(TpColor.surface1, TpShape.sheet).padding(TpSpace.page),
            verticalArrangement = Arrangement.spacedBy(TpSpace.innerGap)
        ) {
            // The card groups the title and the irreversible-deletion warning, both centered
            // across the full width.
            TpCard(shape = TpShape.tile, padding = PaddingValues(TpSpace.page)) {
                Text("确定删除这张照片？", style = TpType.ctaLink, color = TpColor.ink1, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.fillMaxWidth())
                Text("删除后不可恢复。", style = TpType.body, color = TpColor.ink2, textAlign = androidx.compose.ui.text.style.TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
            // spacedBy also adds innerGap on each side of this spacer, so the gap between the card
            // and the cancel button is three innerGaps.
            Spacer(Modifier.height(TpSpace.innerGap))
            // Both buttons are gated by the danger role's reason.
            GatedSecondaryButton("取消", onDismiss, Modifier.fillMaxWidth(), reason = danger.reason)
            // Cancel comes first and delete last, so the destructive action sits at the bottom.
            // onConfirm is passed through unchanged.
            GatedPrimaryButton("删除", onConfirm, Modifier.fillMaxWidth(), reason = danger.reason)
            // After the delete button, the arrangement adds one innerGap and this spacer adds
            // compact.
            Spacer(Modifier.height(TpSpace.compact))
        }
}
