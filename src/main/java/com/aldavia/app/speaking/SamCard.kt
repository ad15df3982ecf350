/*
 * Renders the card for the Sam talk partner. It reads the talk store's state and shows either an
 * introduction or the latest AI message, with a date label and today's round count, plus buttons
 * that open a normal or a temporary talk. One remembered playback object reads the last message
 * aloud. It is stopped before every navigation callback and whenever the lifecycle stops. A clock
 * loop refreshes the shared now value at each midnight in the fixed Asia/Shanghai zone, and both
 * the label helper and the daily count read that value.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.CardVariant
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.network.SpeakBoard
import com.aldavia.network.SpeakSession
import com.aldavia.persistence.TalkData
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Compares calendar dates in the Asia/Shanghai zone, not elapsed time. A message at 23:50 seen at
 * 00:10 the next day gets the yesterday form. A message at 00:05 seen at 23:55 the same day gets
 * the today form with its HH:mm time. Anything older shows only the month and day.
 */
internal fun lastChatLabel(timestamp: Long, now: Long): String {
    val zone = ZoneId.of("Asia/Shanghai")
    val last = Instant.ofEpochMilli(timestamp).atZone(zone)
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    val date = last.toLocalDate()
    val day = if (date == today) {
        "今天 ${last.format(DateTimeFormatter.ofPattern("HH:mm"))}"
    } else if (date == today.minusDays(1)) {
        "昨天"
    } else {
        last.format(DateTimeFormatter.ofPattern("M月d日"))
    }
    return "上次聊天：$day"
}

@Composable
fun SamCard(model: SpeakingModel, onTalk: () -> Unit, onTemporary: () -> Unit) {
    // At a font scale of 1.8 or more, the temporary-talk button moves out of the title row onto
    // its own line below it (see the checks at 99 and 103).
    val largeFont = LocalDensity.current.fontScale >= 1.8f
    val talkStore = LocalAppServices.current.talkStore
    // Without a talk store, an empty TalkData is used, so the card shows its introduction state
    // and no temporary-talk button.
    val data = talkStore?.state?.collectAsState()?.value ?: TalkData()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val playback = remember {
        SpeakingPlayback(context, model.api, scope, model::quota, model::failure)
    }
    val now = remember { mutableLongStateOf(model.clock.millis()) }
    // Refresh the current time at each local midnight so the date labels stay correct.
    LaunchedEffect(model.clock) {
        while (isActive) {
            now.longValue = model.clock.millis()
            val nextDay = Instant.ofEpochMilli(now.longValue)
                .atZone(ZoneId.of("Asia/Shanghai"))
                .toLocalDate()
                .plusDays(1)
                .atStartOfDay(ZoneId.of("Asia/Shanghai"))
                .toInstant()
                .toEpochMilli()
            // For example, at 22:30 the loop waits 90 minutes. The one-second minimum stops the
            // loop from spinning when now already sits at or past the computed midnight.
            delay((nextDay - now.longValue).coerceAtLeast(1_000L))
        }
    }
    val session = remember { SpeakSession(SpeakBoard.TALK) }
    LaunchedEffect(talkStore) { talkStore?.load() }
    LifecycleStartEffect(playback) {
        // Stops audio when the screen leaves the started state or the card leaves composition, so
        // speech does not outlive the visible card.
        onStopOrDispose { playback.stop() }
    }
    TpCard(
        modifier = Modifier.testTag("samCard").clickable {
            playback.stop()
            onTalk()
        },
        variant = CardVariant.Large,
        Tp.samCard,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.compact)) {
            PartnerAvatar(data.settings.voice, "Sam")
            BasicText(
                if (data.messages.isEmpty()) "认识一下 Sam" else "自由对练",
                Modifier.weight(1f),
                TpText.cardTitle.copy(color = Tp.ink, fontSize = 24.sp),
            )
            if (data.messages.isNotEmpty() && !largeFont) {
                TpButton("临时对话", { playback.stop(); onTemporary() }, Modifier, secondary = true)
            }
        }
        if (data.messages.isNotEmpty() && largeFont) {
            TpButton("临时对话", { playback.stop(); onTemporary() }, Modifier, secondary = true)
        }
        // Only AI messages count here. If the user has sent messages but no AI reply exists yet,
        // the title shows the free-practice text while the body still shows the introduction and
        // the greeting button.
        val last = data.messages.lastOrNull { it.role == "ai" }
        if (last == null) {
            BasicText(
                "一个爱聊吃的和旅行的英语朋友。随便聊，说错也没关系，中文也行",
                style = TpText.body,
            )
        } else {
            BasicText(lastChatLabel(last.timestamp, now.longValue), style = TpText.caption.copy(color = Tp.ink))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                BasicText(last.text, Modifier.weight(1f), TpType.serif(TpText.body.fontSize).copy(color = Tp.ink))
                // The session is remembered once with the TALK board and is shared by every replay
                // from this card.
                SpeakerAction { source -> playback.play(last.text, data.settings.voice, data.settings.speed, session, source) }
            }
            BasicText("今天聊了 ${data.countToday(now.longValue)} 轮", style = TpText.caption.copy(color = Tp.ink))
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TpButton(
                if (last == null) "打个招呼 ›" else "继续聊 ›",
                { playback.stop(); onTalk() },
                Modifier,
                secondary = true,
            )
        }
    }
}
