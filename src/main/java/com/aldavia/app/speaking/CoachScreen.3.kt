package com.aldavia.app.speaking

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.aldavia.app.LocalAppServices
import com.aldavia.persistence.CoachStore
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/// Starts a background load of the coach home card from the given store.
private fun launchCoachHomeLoad(scope: CoroutineScope, store: CoachStore) {
    scope.launch { loadCoachHomeCard(store) }
}

/// Opens the topic's photo (its id, or null when the topic has none) with
/// the "speak now" flag set.
private fun openTopicPhoto(
    onOpenPhoto: (UUID?, Boolean) -> Unit,
    topic: CoachTopic,
) {
    onOpenPhoto(topic.photo?.id, true)
}

/// The speaking coach screen. Loads the coach preferences, picks a topic
/// (the given photo's entry, or a suggested one), and shows the session.
@Composable
fun CoachScreen(photoId: UUID?, autoStart: Boolean, onBack: () -> Unit) {
    val svc = LocalAppServices.current
    // Without the speaking service or coach store, the screen renders nothing at all.
    val speaking = svc.speaking ?: return
    val coachStore = svc.coachStore ?: return
    val context = LocalContext.current
    // Null until the load below has built the session.
    var session by remember { mutableStateOf<CoachSession?>(null) }

    // Keyed on Unit, so this runs once while the screen stays composed; a later change to photoId
    // does not reload the topic or rebuild the session.
    LaunchedEffect(Unit) {
        val loaded = coachStore.load()
        val photo = photoId?.let { svc.entry(it) }
        // A missing photoId or an unknown entry falls back to the suggested topic.
        val topic = photo?.let { CoachTopic(it) }
            ?: coachTopic(svc.entries, loaded, speaking.clock.instant())
        session = CoachSession(
            speaking,
            coachStore,
            loaded,
            topic,
            accountAssessor(context, svc),
        )
    }

    // A local copy lets the delegated state smart-cast to non-null.
    val current = session
    if (current != null) {
        CoachContent(
            session = current,
            onBack = onBack,
            autoStart = autoStart,
        )
    }
}
