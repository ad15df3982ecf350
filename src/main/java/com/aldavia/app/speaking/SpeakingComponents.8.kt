package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.WORD_ACCENT
import com.aldavia.domain.WordGloss

/** 查词卡片内容：词头、音标/词性/释义，或查询中/失败提示，加朗读与关闭。 */
@Composable
fun lookupCardContent(
    word: String,
    gloss: WordGloss?,
    state: LookupState,
    onSource: (String, StepSource) -> Unit,
    onClose: () -> Unit,
) {
    // The height is capped and the card scrolls, so a long gloss never outgrows the card. Padding
    // comes after the scroll, so it scrolls with the content.
    Column(
        Modifier
            .fillMaxWidth()
            .heightIn(max = TpMeasure.lookupMax)
            .background(Tp.paper, RoundedCornerShape(TpSpace.section))
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page).testTag("lookup-card"),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.inset),
    ) {
        SpeakText(word, size = 24)
        if (gloss != null) {
            // 空白音标不显示
            val ipa = gloss.ipa(WORD_ACCENT).takeIf { it.isNotBlank() }
            ipa?.let { SpeakText(it, size = 16, color = Tp.soft) }
            SpeakText(gloss.pos, size = 14, color = Tp.soft)
            SpeakText(gloss.zh, size = 18)
        } else if (state.failed) {
            // 冷却中显示剩余秒数
            if (state.retryAfter > 0) {
                SpeakText("查询频繁，${state.retryAfter}秒后重试", size = 14, color = Tp.soft)
            } else {
                ActionText("没查到，点一下重试", onClick = state::retry)
            }
        } else if (state.enabled) {
            SpeakText("查询中…", size = 16, color = Tp.soft)
        }
        SpeakerAction { source -> onSource(word, source) }
        ActionText("关闭", onClick = onClose)
    }
}

/**
 * 会话层对话框：沿用外层的 [LocalDensity]。[bottomSheet] 为 true 时不用平台默认宽度，
 * 内容贴底，点空白处关闭。
 */
@Composable
fun SpeakingDialog(
    onDismissRequest: () -> Unit,
    bottomSheet: Boolean = false,
    content: @Composable () -> Unit,
) {
    // Read the caller's density before opening the dialog, so the dialog content keeps the same
    // LocalDensity as the screen that opened it.
    val density = LocalDensity.current
    if (!bottomSheet) {
        Dialog(onDismissRequest = onDismissRequest) {
            CompositionLocalProvider(LocalDensity provides density, content)
        }
    } else {
        Dialog(
            onDismissRequest = onDismissRequest,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            CompositionLocalProvider(LocalDensity provides density) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(onDismissRequest) { detectTapGestures { onDismissRequest() } },
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    content()
                }
            }
        }
    }
}
