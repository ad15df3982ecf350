/*
 * Builds the scene browsing screens: a list of scenes with an optional resume card and buttons for
 * free talk, the last recording and past reviews, and a detail screen that shows a scene's lines
 * as partner bubbles. User actions leave through callbacks, and the caller decides where to
 * navigate. On the detail screen, two pieces of remembered state decide which overlay is open: a
 * word lookup card or a phoneme score sheet. Looked-up results are fetched from services.api and
 * written to the lookup cache as JSON. SceneDialogScreen wraps the list, detail and live screens
 * as function values with the same parameter order.
 */
package com.aldavia.app.speaking

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.aldavia.app.LocalAppServices
import com.aldavia.app.media.rememberMicPermission
import com.aldavia.designsystem.DesignTokens
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.WordScore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Out of the build: parts of another program (ScenePage, SceneResume, SceneProgress, DesignTokens,
// LiveLookup ...), including a second public SceneList that breaks RootView's call; SceneLive
// moved to SceneDialogScreen.kt.
@Composable
fun SceneList(page: ScenePage, onOpen: (SceneDialog) -> Unit, onLive: () -> Unit, onReview: () -> Unit, onHistory: () -> Unit, onResume: (SceneResume) -> Unit) {
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(TpMeasure.cardSmall), verticalArrangement = Arrangement.spacedBy(DesignTokens.gap_16dp)) {
        SpeakText("交流", 26, 0L, null)
        // Copied into a local so the null check can smart-cast, and so the tap lambda hands over
        // the same non-null value that was drawn.
        val resume = page.resume
        if (resume != null) ResumeCard(resume) { onResume(resume) }
        // One card per scene, in page.scenes order; an empty list shows no cards, but the resume
        // card and the buttons below still appear.
        page.scenes.forEach { scene ->
            SceneCard(scene) { onOpen(scene) }
        }
        // Each Box takes weight(1f), so the two buttons split the row width equally whatever their
        // label lengths.
        androidx.compose.foundation.layout.Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(DesignTokens.gap_8dp)) { androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { SceneButton("自由对话", true, false, onLive) }; androidx.compose.foundation.layout.Box(Modifier.weight(1f)) { SceneButton("刚才的录音", false, false, onReview) } }
        SceneButton("历史点评", false, false, onHistory)
    }
}

@Composable
fun SceneDetail(scene: SceneDialog, page: ScenePage, onBack: () -> Unit, onPractice: () -> Unit, onReviewLine: (String) -> Unit) {
    // A non-null lookupWord opens the lookup card and a non-null selectedScore opens the phoneme
    // sheet; each dismiss sets its value back to null. Both values reset when SceneDetail leaves
    // composition.
    var lookupWord by remember { mutableStateOf<String?>(null) }
    var selectedScore by remember { mutableStateOf<WordScore?>(null) }
    val services = LocalAppServices.current
    Column(Modifier.fillMaxSize().statusBarsPadding().padding(TpMeasure.cardSmall), verticalArrangement = Arrangement.spacedBy(TpSpace.regular)) {
        ActionText("‹ 返回", onBack)
        SpeakText("你：${scene.role.name}（${scene.role.ageLabel}）", TpFontSize.size22, 0L, null)
        SceneProgress(scene, scene.progress(page.counts, page.bestDate))
        // Delegated vars cannot be smart-cast, so both are read into locals before the null checks
        // below.
        val selectedLookup = lookupWord
        val shownScore = selectedScore
        // weight(1f) gives the list the leftover height, which keeps the practice button pinned at
        // the bottom while long scenes scroll.
        androidx.compose.foundation.lazy.LazyColumn(Modifier.weight(1f)) {
            // Each bubble plays line.en in the role's voice, sets lookupWord on a word tap, sets
            // selectedScore on a score tap, and passes line.en to onReviewLine.
            items(scene.lines) { line ->
                PartnerBubble(line.en, line.zh, { services.player.play(line.en, scene.role.voice) }, { lookupWord = it }, { selectedScore = it }) { onReviewLine(line.en) }
            }
        }
        // Shown only when a word is selected and services.lookupCache is non-null. The fetch runs
        // on Dispatchers.IO, and the result is tagged as a single word when it holds a letter and,
        // once trimmed, no whitespace: "apple" gives true, "ice cream" false, "42" false. A failed
        // cache write is swallowed by the inner runCatching, so the result still shows. Any fetch
        // failure yields a LiveLookup whose explanation carries an error message.
        if (selectedLookup != null) services.lookupCache?.let { cache -> LookupCard(selectedLookup, services.api, cache, { lookupWord = null }) { blob, captureId -> withContext(Dispatchers.IO) { runCatching { services.api.lookupDetail(blob, captureId, null, null, null).copy(userQuery = selectedLookup, isSingleWord = selectedLookup.any { c -> c.isLetter() } && selectedLookup.trim().none { c -> c.isWhitespace() }).also { runCatching { it.cacheKey()?.let { key -> cache.put(key, json.encodeToString(LiveLookup.serializer(), it)) } } } }.getOrElse { LiveLookup(wordExplanation = LiveExplanationSection(error = "释义未能获取，请重试一次。")) } } } }
        // Recording is not started here; onRecord hands services to stopForProPromotion.
        if (shownScore != null) PhonemeSheet(selectedScore = shownScore, onDismiss = { selectedScore = null }, onPlay = { services.player.play(it) }, onRecord = { stopForProPromotion(services) })
        SceneButton("开始练习 · 分角色朗读评分", true, false, onPractice)
    }
}

/**
 * Exposes the three screens as composable function values, so callers can hold them without seeing
 * the private SceneLive.
 */
object SceneDialogScreen {
    /**
     * The lambda forwards its arguments in the same order SceneList declares them, so both
     * signatures must change together.
     */
    val list: @Composable (ScenePage, (SceneDialog) -> Unit, () -> Unit, () -> Unit, () -> Unit, (SceneResume) -> Unit) -> Unit =
        { page, open, live, review, history, resume ->
            SceneList(page, open, live, review, history, resume)
        }

    val detail: @Composable (SceneDialog, ScenePage, () -> Unit, () -> Unit, (String) -> Unit) -> Unit =
        { scene, page, back, practice, review ->
            SceneDetail(scene, page, back, practice, review)
        }

    val live: @Composable (SceneConversation, SpeakingModel, () -> Unit) -> Unit =
        { conversation, model, back ->
            SceneLive(conversation, model, back)
        }
}

@Composable
private fun ResumeCard(resume: SceneResume, onTap: () -> Unit) {
    // clip comes before background so the corners are rounded, and padding comes after clickable
    // so the padded area is also tappable.
    Box(Modifier.fillMaxWidth().clip(TpShape.card).background(DesignTokens.paper_0d7).clickable(onClick = onTap).padding(TpSpace.regular).testTag("scene-resume")) {
        Column(verticalArrangement = Arrangement.spacedBy(DesignTokens.gap_4dp)) {
            SpeakText("继续昨天的「${resume.title}」", TpFontSize.size17, DesignTokens.ink_0d7, null)
            SpeakText("聊到第 ${resume.turns} 轮 · 点这里接着聊", TpFontSize.size14L, DesignTokens.soft_0d7, null)
        }
    }
}

@Composable
private fun SceneCard(scene: SceneDialog, onOpen: () -> Unit) {
    // Keeps the click handler pointing at the latest onOpen without rebuilding the clickable
    // modifier.
    val onOpen by rememberUpdatedState(onOpen)
    // With zero elevation the card is flat, and heightIn keeps the row at least button height even
    // when the subtitle is short. The test tag includes the title, so two scenes with the same
    // title share a tag.
    Card(
        shape = TpShape.cardSmall,
        colors = CardDefaults.cardColors(containerColor = DesignTokens.paper_0d7),
        elevation = CardDefaults.cardElevation(0.dp),
        modifier = Modifier.fillMaxWidth().heightIn(min = TpSize.buttonHeight).clickable(onClick = onOpen).testTag("scene-row-${scene.title}"),
    ) { Row(Modifier.fillMaxWidth().padding(TpMeasure.cardSmall), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
        // weight(1f) on the text column pushes the chevron to the trailing edge.
        Column(Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(DesignTokens.gap_1dp)) { SpeakText(scene.title, TpFontSize.size19, 0L, null); SpeakText(scene.subtitle, TpFontSize.size14L, DesignTokens.faint_0d7, null) }
        SpeakText("›", TpFontSize.size32, DesignTokens.accent_0d7L, null) } }
}
