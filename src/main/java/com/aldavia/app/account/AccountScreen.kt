/*
 * Renders the account tab as one scrolling column: a profile header with streak, the progress
 * summary, practice settings with voice and daily quotas, account links, and logout. Profile,
 * progress, navigation, the talk store and speaking quota come from LocalAppServices. The caller's
 * AccountActions supplies the phone, photo counts, busy and error state, and the callbacks. Logout
 * takes two steps: the button only raises the local confirmLogout flag, and the dialog it shows
 * calls actions.onLogout.
 */
package com.aldavia.app.account

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.RootTab
import com.aldavia.app.auth.AuthButton
import com.aldavia.app.auth.AuthText
import com.aldavia.app.LocalAppServices
import com.aldavia.app.privacy.PolicyText
import com.aldavia.app.progress.ProgressSummary
import com.aldavia.app.progress.progressData
import com.aldavia.app.speaking.QuotaRing
import com.aldavia.app.speaking.SpeakText
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpRow
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import java.time.DayOfWeek
import java.time.temporal.TemporalAdjusters

@Composable
fun AccountScreen(actions: AccountActions, onTalkSettings: () -> Unit = {}, onProfile: () -> Unit) {
    val services = LocalAppServices.current
    val profile = services.profile
    val progress = progressData()
    val today = services.beijingToday
    // The streak is measured against services.beijingToday, the same day value used for the
    // weekly-summary check below.
    val streak = progress.streak(today)
    // Kept with remember rather than rememberSaveable, so an open confirmation dialog closes if
    // this composable leaves the composition.
    var confirmLogout by remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxSize().background(Tp.bg).safeDrawingPadding().verticalScroll(rememberScrollState()).padding(start = TpSpace.page, top = TpSpace.section, end = TpSpace.page, bottom = TpSpace.navClearance),
        verticalArrangement = Arrangement.spacedBy(TpSpace.page)
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(TpSpace.compact), verticalAlignment = Alignment.CenterVertically) {
            // The avatar and the name column beside it both open onProfile. Only the avatar
            // carries the test tag and the click label.
            Box(Modifier.testTag("profile-entry").size(TpMeasure.avatar).background(Tp.brandSoft, CircleShape).clickable(onClickLabel = "个人信息", role = Role.Button, onClick = onProfile), contentAlignment = Alignment.Center) {
                // "…" stands in for the avatar while profile is still null.
                AuthText(profile?.avatar ?: "…", 32)
            }
            Column(Modifier.weight(1f).clickable(role = Role.Button, onClick = onProfile), verticalArrangement = Arrangement.spacedBy(TpSpace.small)) {
                AuthText("${profile?.nickname ?: "正在加载…"} ›", 22, bold = true)
                // When profile or learningDays() is null, a prompt to take the first photo
                // replaces the day count.
                AuthText(profile?.learningDays()?.let { "已经学了 $it 天" } ?: "拍下第一张，开始记录", 12, color = Tp.soft)
            }
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A missed yesterday turns the emoji into a flame icon in the soft tint and
                // changes the caption to "待接上". Otherwise the count is shown with a 🔥 prefix.
                if (streak.missedYesterday) {
                    TpIcon(TpIcons.Flame, modifier = Modifier.size(TpSpace.large), tint = Tp.soft)
                    AuthText(streak.current.toString(), 20, bold = true)
                } else {
                    AuthText("🔥 ${streak.current}", 20, bold = true)
                }
                AuthText(if (streak.missedYesterday) "待接上" else "连续天数", 11, color = Tp.soft)
            }
        }
        ProgressSummary { services.navigation.push(RootTab.ME, ArchiveRoute.Progress) }
        // previousOrSame(MONDAY) gives today itself on a Monday, and two days back on a Wednesday.
        // The button appears only if that Monday's string form is in generatedSummaries.
        val lastMonday = services.beijingToday.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString()
        if (progress.meta.generatedSummaries.contains(lastMonday)) {
            TpButton("本周小结已生成 · 看看 ›", { services.navigation.push(RootTab.ME, ArchiveRoute.WeeklySummary) }, secondary = true)
        }
        AuthText("练习设置", 16, bold = true)
        Column(Modifier.fillMaxWidth().background(Tp.card, TpShape.cardLarge)) {
            // collectAsState recomposes this row when the talk store's state changes. The value is
            // null when talkStore is absent.
            val voice = services.talkStore?.state?.collectAsState()?.value?.settings?.voice
            // Any voice other than luca, david or emily, including null, is labelled as Cherry.
            AccountRow("对练设置", "Sam · ${when (voice) { "luca" -> "Luca 男声 ›"; "david" -> "David 男声 ›"; "emily" -> "Emily 女声 ›"; else -> "Cherry 女声 ›" }}", onTalkSettings)
            Column(Modifier.padding(TpMeasure.cardSmall), verticalArrangement = Arrangement.spacedBy(TpMeasure.tight)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    SpeakText("今日口语额度", 14, modifier = Modifier.weight(1f))
                    // actions.speakPercent takes precedence. If it is null, the value falls back
                    // to services.speaking, which may also give null.
                    QuotaRing(actions.speakPercent ?: services.speaking?.percent)
                }
                // Remaining photos are the limit minus today's count, floored at zero. A limit of
                // 10 with 12 used shows 0. If either count is null, "—" is shown instead.
                val recognized = if (actions.photosToday != null && actions.photoLimit != null) (actions.photoLimit - actions.photosToday).coerceAtLeast(0).toString() else "—"
                AuthText("照片今天还能识别 $recognized 张", 12, color = Tp.soft)
                AuthText("每天北京时间 0 点恢复额度", 12, color = Tp.soft)
            }
        }
        AuthText("账号", 16, bold = true)
        Column(Modifier.fillMaxWidth().background(Tp.card, TpShape.cardLarge)) {
            AccountRow("手机号", actions.phone)
            AccountRow("用户协议", "›") { actions.onPolicy(PolicyText.TERMS) }
            AccountRow("隐私政策", "›") { actions.onPolicy(PolicyText.PRIVACY) }
            AccountRow("关于", "0.3.0")
        }
        AuthText("同一账号同时只在一台手机上登录", 12, color = Tp.soft)
        // Retry appears only alongside an error message and is disabled while a request is busy.
        actions.error?.let {
            AuthText(it, 13, color = Tp.brand)
            AuthButton("重试", enabled = !actions.busy, onClick = actions.onRefresh)
        }
        // This button only raises the confirmation flag. The label switches to a wait message
        // while busy.
        AuthButton(if (actions.busy) "请稍候…" else "退出登录", enabled = !actions.busy, secondary = true) { confirmLogout = true }
        // A 1 dp tagged box marks the end of the scrolled content.
        Box(Modifier.fillMaxWidth().height(1.dp).testTag("account-end"))
    }
    // Dismissing the dialog by tapping outside or pressing back clears the flag without logging
    // out.
    if (confirmLogout) Dialog(onDismissRequest = { confirmLogout = false }) {
        Column(Modifier.background(Tp.card, RoundedCornerShape(TpMeasure.cardLarge)).padding(TpMeasure.cardLarge), verticalArrangement = Arrangement.spacedBy(TpSpace.regular)) {
            AuthText("退出登录", 22, bold = true)
            AuthText("退出后手账仍保留在这台手机。重新登录原账号后可继续查看。")
            // The flag is cleared before onLogout runs, so the dialog is gone by the time logout
            // starts. The button is disabled while busy.
            AuthButton("确认退出", enabled = !actions.busy) {
                confirmLogout = false
                actions.onLogout()
            }
            AuthButton("取消", secondary = true) { confirmLogout = false }
        }
    }
}

/**
 * Forwards straight to TpRow. A null onClick leaves the row without a click action.
 */
@Composable
fun AccountRow(label: String, value: String, onClick: (() -> Unit)? = null) = TpRow(label, value, onClick)
