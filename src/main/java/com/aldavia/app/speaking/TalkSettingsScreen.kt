/*
 * Builds the spoken-practice settings screen, where the user picks one of four voices and a speech
 * speed, and can wipe stored conversation memory. Settings are read from the store's state flow,
 * which is loaded once on entry. Every change goes through the shared save lambda, which launches
 * a store write and turns any non-cancellation failure into a toast. Sample clips play through a
 * VoicePreview that is kept for the screen's lifetime. Clearing memory needs a confirmation dialog
 * and a busy flag, and it stops playback before it touches the store.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import com.aldavia.app.R
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpHeader
import com.aldavia.designsystem.TpSegments
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.persistence.TalkSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/** Talk settings with live voice preview. */
@Composable
fun TalkSettingsScreen(onBack: () -> Unit) {
    val services = LocalAppServices.current
    // If services has no talkStore or no speaking entry, the composable returns early and draws
    // nothing.
    val store = services.talkStore ?: return
    val speaking = services.speaking ?: return
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val preview = remember { VoicePreview(context) }
    val playback = remember {
        // Remembered without keys, so it keeps the first context, scope and api it saw; on this
        // screen it is used only by the clear action.
        SpeakingPlayback(context, speaking.api, scope, speaking::quota, speaking::failure)
    }
    val state by store.state.collectAsState()
    var confirmation by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Keyed on store, so loading runs again only if a different store instance arrives.
    LaunchedEffect(store) { store.load() }
    // Stops the voice preview when the screen stops or leaves composition.
    LifecycleStartEffect(preview) { onStopOrDispose { preview.stop() } }

    // Always writes a whole TalkSettings, so each caller passes the current value of the field it
    // is not changing. CancellationException is rethrown so coroutine cancellation still
    // propagates, while other failures only show a toast and leave the stored settings as they
    // were.
    val save = { voice: String, speed: Double ->
        scope.launch {
            try {
                store.settings(TalkSettings(voice, speed))
            } catch (cause: CancellationException) {
                throw cause
            } catch (_: Exception) {
                services.toast = "设置暂时没存好，请重试"
            }
        }
    }
    Column(Modifier.fillMaxSize().background(Tp.bg)
        .statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(TpSpace.page),
        verticalArrangement = Arrangement.spacedBy(TpSpace.section)) {
        TpHeader("对练设置", onBack)
        // Per-voice preview clip.
        BasicText("AI 的声音", style = TpText.cardTitle)
        BasicText("选一个你喜欢的声音", style = TpText.caption)
        val voices = listOf(
            Triple("cherry", "女声 · 美式", R.raw.cherry),
            Triple("emily", "女声 · 英式", R.raw.emily),
            Triple("david", "男声 · 美式", R.raw.david),
            Triple("luca", "男声 · 英式", R.raw.luca),
        )
        // chunked(2) turns the four voices into two rows of two cards.
        voices.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.compact), verticalAlignment = Alignment.Top) {
                row.forEach { (name, label, clip) ->
                    val active = state.settings.voice == name
                    Column(Modifier.weight(1f)
                        .background(if (active) Tp.brandSoft else Tp.card, TpShape.card)
                        .border(TpSpace.hairline,
                            if (active) Tp.brand else Tp.line, TpShape.card)
                        .testTag("voiceChoice-$name")
                        .selectable(selected = active, role = Role.RadioButton, onClick = remember(state, scope, store, services, name, preview, clip) {
                            {
                                // The lambda is keyed on state, so it is rebuilt on each state
                                // change and reads the current speed instead of a stale one. After
                                // saving, the clip plays only when preview.active is true.
                                save(name, state.settings.speed)
                                // Saving the voice and playing a sample are independent;
                                // a failed clip must not lose the already-saved voice.
                                if (preview.active) try { preview.play(clip) } catch (_: Exception) {
                                    services.toast = "试听暂时失败，请重试"
                                }
                            }
                        }).padding(TpSpace.regular),
                        verticalArrangement = Arrangement.spacedBy(TpSpace.small)) {
                        PartnerAvatar(name, name, Modifier.size(64.dp))
                        // Capitalises only the first letter for display, so "cherry" shows as
                        // "Cherry".
                        BasicText(name.replaceFirstChar { it.uppercase() }, style = TpText.cardTitle)
                        BasicText(label, style = TpText.caption)
                        // Unlike selecting the card, this link tries to play the clip whatever
                        // preview.active is.
                        TalkLink("试听", onClick = remember(preview, clip, services) {
                            { try { preview.play(clip) } catch (_: Exception) {
                                services.toast = "试听暂时失败，请重试"
                            } }
                        })
                    }
                }
            }
        }
        BasicText("语速", style = TpText.cardTitle)
        BasicText("按你喜欢的节奏来。", style = TpText.caption)
        val rates = listOf(0.8 to "0.8× 慢", 1.0 to "1.0× 正常", 1.2 to "1.2× 快")
        // indexOfFirst compares doubles exactly, so a stored speed outside the list, such as 1.1,
        // gives -1 as the selected index.
        TpSegments(rates.map { it.second }, rates.indexOfFirst { it.first == state.settings.speed },
            onSelect = remember(state, scope, store, services) {
                { index -> save(state.settings.voice, rates[index].first) }
            })
        // Clearing stops any playback, then wipes the stored conversation.
        BasicText("清空对话记忆", style = TpText.cardTitle)
        BasicText("清空长期对话的聊天记录和 Sam 记住的要点。", style = TpText.caption)
        TpButton("清空对话记忆", { confirmation = true }, Modifier, !busy, true)
        if (confirmation) {
            TalkConfirmation(
                title = "清空对话记忆？",
                text = "长期聊天记录和 Sam 记住的要点都会清空，无法恢复。",
                cancel = "取消",
                accept = "确认清空",
                onCancel = remember { {
                    // Cancel is ignored while a clear is running, so the dialog stays open until
                    // that clear finishes.
                    if (!busy) confirmation = false
                } },
                onAccept = remember(scope, preview, playback, store, services) {
                    {
                        // The busy check stops a second tap from launching a second clear.
                        if (!busy) {
                            busy = true
                            scope.launch {
                                try {
                                    // The preview is stopped and playback cleared before the store
                                    // is wiped.
                                    preview.stop()
                                    playback.clear()
                                    store.clear()
                                    // The dialog closes only on success; after a failure it stays
                                    // open with a toast so the user can retry.
                                    confirmation = false
                                } catch (cause: CancellationException) {
                                    throw cause
                                } catch (_: Exception) {
                                    services.toast = "清空暂时失败，请重试"
                                } finally {
                                    // finally resets busy after success, failure or cancellation
                                    // alike, which re-enables the button and Cancel.
                                    busy = false
                                }
                            }
                        }
                    }
                },
            )
        }
    }
}
