/*
 * Shows a two-step consent gate before the app can be used, with inline policy links that open a
 * full-text reader on top of it. PrivacyGate keeps two saved states: the current step and the
 * policy being read, if any. Each step renders one GateCard, and its body is built by policyLink.
 * Tapping a link stores that policy. This makes PolicyPage compose after the gate, and closing the
 * page clears the state again. Accepting and exiting are not handled here; they are passed up
 * through onAccept and onExit.
 */
package com.aldavia.app.privacy

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.tooling.preview.Preview

import com.aldavia.designsystem.BackChevron
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 隐私同意闸门。分两步:同意前(同意并继续 / 不同意)→ 不同意后(再看看 / 退出)。
 * 正文里的《服务条款》《隐私政策》可点,点开后以全屏 [PolicyPage] 叠加显示全文。
 */
@Composable
fun PrivacyGate(onAccept: () -> Unit, onExit: () -> Unit) {
    // rememberSaveable:配置变更(旋转屏/系统回收)后仍停留在当前步骤和已打开的政策页。
    val gateStepState = rememberSaveable { mutableStateOf(GateStep.ASK) }
    // Null means no policy page is open. Any non-null value keeps the reader on screen until its
    // close callback resets it.
    val policyState = rememberSaveable { mutableStateOf<PolicyText?>(null) }
    var gateStep by gateStepState
    var shownPolicy by policyState

    // Only the gate card scrolls inside this Box. The policy page below sits outside it, so it is
    // not pushed down by the scroll offset or the page padding.
    Box(
        Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(TpSpace.page),
        contentAlignment = Alignment.TopCenter,
    ) {
        // Each step fully replaces the other card. Switching steps keeps any open policy, because
        // shownPolicy is a separate state.
        when (gateStep) {
            // 同意前:说明收集的信息与用途,「同意并继续」或「不同意」。
            GateStep.ASK -> GateCard(
                title = "欢迎使用拍见英语",
                body = buildAnnotatedString {
                    append("拍见英语重视你的个人信息和隐私。使用前请仔细阅读")
                    // Both links share one setter, so opening a policy just replaces whatever
                    // policy was stored before.
                    policyLink(PolicyText.TERMS) { shownPolicy = it }
                    append("和")
                    policyLink(PolicyText.PRIVACY) { shownPolicy = it }
                    // The links and the plain text are parts of one AnnotatedString. They
                    // therefore wrap as a single paragraph, with the link titles inline.
                    append("。手机号用于短信登录和识别账号，短信由阿里云发送；同一账号同一时间只在一台手机在线。手账仅保存在手机上，没有云备份。\n\n拍照识物要用相机，开口练习要用麦克风，都在用到时再向你申请。你拍的照片和录音会上传到我们在中国境内的服务器，由大模型服务识别和改写，只用来给你生成贴纸、句子和海报。\n\n点「同意并继续」表示你已阅读并同意以上内容。")
                },
                primary = "同意并继续" to onAccept,
                secondary = "不同意" to { gateStep = GateStep.DECLINED },
            )
            // 用户不同意后:告知须同意才能使用,「再看看」回到同意前,「退出」交给 onExit。
            GateStep.DECLINED -> GateCard(
                title = "需要你的同意",
                body = buildAnnotatedString {
                    append("拍见英语要在你同意")
                    // The declined step links only the privacy policy, not the terms.
                    policyLink(PolicyText.PRIVACY) { shownPolicy = it }
                    append("后才能使用。你可以再看看，也可以退出。")
                },
                primary = "再看看" to { gateStep = GateStep.ASK },
                secondary = "退出" to onExit,
            )
        }
    }

    // 全屏政策正文叠加在闸门之上(非 dialog),关闭后回到闸门。
    shownPolicy?.let { PolicyPage(it) { shownPolicy = null } }
}

/**
 * 闸门单张卡的统一布局:品牌图标 + 品牌名 + 标题 + 正文卡片 + 两枚按钮,
 * 次按钮为 ghost 样式。
 */
@Composable
private fun GateCard(
    title: String,
    body: AnnotatedString,
    primary: Pair<String, () -> Unit>,
    secondary: Pair<String, () -> Unit>,
) {
    // spacedBy puts the same section gap between all six children, so adding or removing one keeps
    // the spacing even.
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(TpSpace.section),
        horizontalAlignment = Alignment.Start,
    ) {
        TpIcon(
            TpIcons.BrandCamera,
            modifier =
                Modifier
                    .padding(top = TpSpace.section)
                    .size(TpSpace.touch),
        )
        // The brand name is fixed here, so both steps show it above their own title.
        BasicText("拍见英语", style = TpText.cardTitle)
        BasicText(title, style = TpText.pageTitle)
        // Only the body text sits inside the card; the title and buttons stay outside it.
        TpCard {
            BasicText(body, style = TpText.body)
        }
        TpButton(text = primary.first, onClick = primary.second)
        // Primary always comes first and secondary second, so callers choose the button order
        // through which pair they pass.
        TpButton(text = secondary.first, onClick = secondary.second, secondary = true)
    }
}

/** 追加一个可点击的《政策名》链接,点击时以该政策回调 [open]。 */
private fun AnnotatedString.Builder.policyLink(
    policy: PolicyText,
    open: (PolicyText) -> Unit,
) {
    // ink 主色 + 半粗 + 下划线,标明可点。
    val link =
        LinkAnnotation.Clickable(
            tag = policy.name,
            styles =
                TextLinkStyles(
                    style =
                        SpanStyle(
                            color = Tp.ink,
                            fontWeight = FontWeight.SemiBold,
                            textDecoration = TextDecoration.Underline,
                        ),
                ),
            linkInteractionListener = { open(policy) },
        )
    // Only the text appended inside withLink carries the annotation, so the brackets are clickable
    // as well. A click goes straight to the listener; the tag is not looked up anywhere here.
    withLink(link) { append("《${policy.title}》") }
}

/**
 * 隐私政策 / 服务条款的全文阅读页:用返回箭头 [BackChevron] 或系统返回键关闭。
 * 正文运行时从 [PolicyText.res] 对应的 raw 资源读取。
 */
@Composable
fun PolicyPage(
    text: PolicyText,
    onClose: () -> Unit,
) {
    // This is active only while the page is in composition. System back then calls onClose, which
    // clears shownPolicy in the gate instead of leaving the gate.
    BackHandler(onBack = onClose)

    // The outer column fills the screen with the background colour, which hides the gate drawn
    // underneath.
    Column(
        Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The chevron sits outside the scrolling column, so it stays fixed while the text scrolls.
        BackChevron(
            "返回",
            tint = Tp.ink,
            onClick = onClose,
            modifier = Modifier.padding(horizontal = TpSpace.page, vertical = TpSpace.regular),
        )
        // Navigation bar padding is applied inside the scroll, so the last lines can scroll clear
        // of the bar.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .padding(start = TpSpace.page, end = TpSpace.page, bottom = TpSpace.section),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 在 IO 线程按 UTF-8 读取原文,切换政策时重新加载。
            val context = LocalContext.current
            // The state starts as an empty string, so the text area is blank until the read
            // finishes. Keying on text restarts the load for a new policy, and leaving composition
            // cancels it.
            val body by produceState("", text) {
                value = withContext(Dispatchers.IO) {
                    // use closes the reader and its stream even if readText throws.
                    context.resources.openRawResource(text.res).bufferedReader().use { it.readText() }
                }
            }
            // A 14 size with 22 line height gives long policy text extra spacing between lines.
            BasicText(
                body,
                modifier = Modifier.padding(top = TpSpace.compact),
                style =
                    TextStyle(
                        color = Tp.ink,
                        fontSize = TpFontSize.size14,
                        lineHeight = TpFontSize.size22,
                    ),
            )
        }
    }
}

/**
 * No-op callbacks let the preview render the ask step with nothing wired up.
 */
@Preview
@Composable
private fun PrivacyGatePreview() {
    PrivacyGate(onAccept = {}, onExit = {})
}
