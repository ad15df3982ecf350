package com.aldavia.app.speaking

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun TalkScreen(temporary: Boolean, onBack: () -> Unit, onSettings: () -> Unit, onTemporary: () -> Unit, identity: Long? = null) {
    val services = LocalAppServices.current
    // If any of these services is missing, the screen renders nothing.
    val speaking = services.speaking ?: return
    val store = services.talkStore ?: return
    val difficultyStore = services.difficultyStore ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activity = LocalActivity.current
    // Without an identity the page gets a random key that survives recomposition.
    val key = identity ?: remember { UUID.randomUUID().mostSignificantBits }
    val session = remember(key) {
        // The same key returns the cached session, so a recreated screen picks up the existing
        // conversation.
        services.talkSessions.getOrPut(key) {
            val assessor = accountAssessor(context, services)
            // Playback runs on the app-wide scope rather than this composition's, so it outlives
            // recomposition and activity recreation.
            val playback = SpeakingPlayback(context, speaking.api, CoroutineScope(services.scope.coroutineContext + Dispatchers.Main.immediate), speaking::quota, speaking::failure)
            TalkPageSession(
                TalkConversation(
                    temporary,
                    speaking,
                    store,
                    difficultyStore,
                    services.scope,
                    assessor::sentence,
                    playback,
                    { name, props -> services.telemetry?.event(name, props, "talk") }),
                assessor)
        }
    }
    val conversation = session.conversation
    ObserveSpeaking(speaking)
    DisposableEffect(session) {
        // Cached sessions outlive recomposition and rotation; drop them only when the activity really finishes.
        onDispose {
            // The session is removed from the cache before it is closed, so a later screen with
            // the same key builds a fresh one instead of getting a closed session.
            if (activity?.isFinishing == true && !activity.isChangingConfigurations) services.talkSessions.remove(key)?.conversation?.close()
        }
    }
    LifecycleStartEffect(session) {
        services.session?.sync()
        // This runs on every start, including a return from the background.
        scope.launch { conversation.start() }
        onStopOrDispose {
            // A rotation stops and restarts the activity. Skipping leaveBackground then keeps the
            // conversation running across the configuration change.
            if (activity?.isChangingConfigurations != true) conversation.leaveBackground()
        }
    }
    var confirm: Boolean by remember { mutableStateOf(false) }
    // Temporary conversations ask before leaving, since they are not saved.
    fun leave() {
        if (temporary) confirm = true
        else {
            conversation.interrupt()
            onBack()
        }
    }
    BackHandler { leave() }
    val settings = remember(conversation, onSettings) { { conversation.interrupt(); onSettings() } }
    val toTemporary = remember(conversation, onTemporary) { { conversation.interrupt(); onTemporary() } }
    TalkContent(conversation, speaking, ::leave, settings, toTemporary)
    if (confirm)
        // Confirming closes a temporary conversation outright, whereas leaving a saved one only
        // interrupts it.
        TalkConfirmation(
            "临时对话不会保存，确定离开？",
            "退出后本次消息清空。",
            "继续聊",
            "离开",
            remember { { confirm = false } },
            remember(conversation, onBack) { { conversation.close(); onBack() } })
}
