package com.aldavia.app.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role

import com.aldavia.app.ArchiveNav
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.LocalAppServices
import com.aldavia.app.RootTab
import com.aldavia.app.speaking.ObserveSpeaking
import com.aldavia.app.speaking.PartnerAvatar
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpPill
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.network.HttpAldaViaApi

/** 练习段：所选这一天的场景练习完成记录。*/
@Composable
private fun TodayPractice(nav: ArchiveNav, onSpeaking: () -> Unit) {
    val svc = LocalAppServices.current
    val speaking = svc.speaking ?: return  // 未注入时不显示练习段
    // Only the HTTP api waits for the account to load; any other api counts as ready at once.
    val readySignal = (svc.api as? HttpAldaViaApi)?.hasLoadedAccount ?: true
    ObserveSpeaking(speaking, svc.api !is HttpAldaViaApi, readySignal)
    // ObserveSpeaking has already run, so observing continues while the catalog is absent and the
    // whole section stays hidden.
    val catalog = speaking.catalog ?: return
    // Days are matched as strings, so a stored day must use the same format as nav.day.toString().
    val todays = speaking.data.completions.values.filter { it.day == nav.day.toString() }
    // "Today" follows the Beijing date, not the device date.
    val isToday = nav.day == svc.beijingToday

    // 标题显示这一天练了几段，右侧是“再练一个”入口
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        BasicText(
            text = (if (isToday) "今天练的" else "这天练的") + " · ${todays.size} 段",
            style = TpText.cardTitle,
            modifier = Modifier.weight(1f)
        )
        // The Box carries the click and a minimum touch height, so the tap target is large enough
        // even when the pill is smaller.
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
                accent = Tp.brand
            )
        }
    }

    // 今天尚无完成：显示直接进入对话的入口卡片
    if (todays.isEmpty() && isToday) {
        val talkStoreLocal = svc.talkStore
        // Keyed on the store instance, so a different store loads again; with no store nothing
        // runs and voice stays null.
        LaunchedEffect(talkStoreLocal) { talkStoreLocal?.load() }
        val st = talkStoreLocal?.state?.collectAsState()
        val voice = st?.value?.settings?.voice
        // remember(nav) keeps the same callback across recompositions until nav changes.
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
        TpCard(modifier = Modifier.padding(vertical = TpSpace.small)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.compact)) {
                // 伙伴头像使用角色音色
                PartnerAvatar(dlg?.role?.voice, dlg?.role?.name ?: "伙伴")
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    BasicText(dlg?.name ?: "场景练习", style = TpText.cardTitle)
                    BasicText("和 ${dlg?.role?.name ?: "伙伴"} 聊了 ${c.rounds} 轮", style = TpText.body)
                    // stars must stay within 0..3, since repeat with a negative count throws; e.g.
                    // 2 gives "★★☆ 2/3".
                    BasicText("★".repeat(c.stars) + "☆".repeat(3 - c.stars) + " ${c.stars}/3", style = TpText.caption)
                }
            }
        }
    }
}
