package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.aldavia.app.localAppServices
import com.aldavia.designsystem.CardVariant
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Renders nothing when the app services have no coach store, because of the early return below.
 */
@Composable
fun CoachHomeCard(model: SpeakingModel, onOpen: (UUID?, Boolean) -> Unit) {
    val services = localAppServices.current
    val store = services.coachStore ?: return
    val state by store.state.collectAsState()
    // Work launched here, such as nextTopic, is cancelled when the card leaves the composition.
    val scope = rememberCoroutineScope()
    // Keyed on the store, so load runs once per store instance rather than on every recomposition.
    LaunchedEffect(store) { store.load() }
    // Recomputed on each recomposition from the current entries, store state and clock instant.
    val topic = coachTopic(services.entries, state, model.clock.instant())
    // The card body opens with false; only the mic button passes true.
    TpCard(
        Modifier
            .fillMaxWidth()
            .testTag("coach-home")
            .clickable { onOpen(topic.photo?.id, false) },
        variant = CardVariant.Large,
        accent = Tp.brand,
    ) {
        SpeakText("这句话英语怎么说", 24, Tp.ink)
        SpeakText("说中文也行，我教你用英语说出来", 16, Tp.ink)
        // Highlighted topic card; tapping it asks the store for another topic
        CoachTopicCard(topic, true) { scope.launch { store.nextTopic() } }
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            // The label, circle colour, icon tint and click enablement all key on percent == 0 and
            // must change together.
            SpeakText(if (model.percent == 0) "明天 0 点恢复" else "点一下说话", 18, Tp.ink)
            Spacer(Modifier.width(12.dp))
            Box(
                Modifier
                    .size(56.dp)
                    .background(if (model.percent == 0) Tp.line else Tp.card, CircleShape)
                    .testTag("coach-start")
                    .clickable(enabled = model.percent != 0) { onOpen(topic.photo?.id, true) },
                contentAlignment = Alignment.Center,
            ) { TpIcon(TpIcons.mic, tint = if (model.percent == 0) Tp.soft else Tp.brand) }
        }
    }
}
