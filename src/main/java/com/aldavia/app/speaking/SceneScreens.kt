/*
 * Compose screens for speaking practice: a home list of scene categories, a per-scene dialog list
 * with level filters, and the shared tile, row and card pieces they are built from. Both screens
 * read one SpeakingModel for the catalog, per-dialog progress, today's date and the set of opened
 * dialogs, and ask SceneRules whether a dialog counts as new or unseen. Each screen calls
 * ObserveSpeaking before reading the model, so loading, foreground refreshes and quota-reset
 * refreshes are started before any content is shown. Taps pass scene or dialog ids to caller
 * callbacks, or launch model actions in a coroutine scope remembered by the screen.
 */
package com.aldavia.app.speaking

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.aldavia.app.archive.SectionHeader
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.aldavia.app.AppServices
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.LocalAppServices
import com.aldavia.app.R
import com.aldavia.app.RootTab
import com.aldavia.app.progress.progressData
import com.aldavia.designsystem.CardVariant
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpPill
import com.aldavia.designsystem.TpSegments
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.domain.ProgressData
import com.aldavia.domain.SceneDialog
import com.aldavia.domain.SceneRules
import com.aldavia.domain.SpeakingCatalog
import com.aldavia.domain.SpeakingCategory
import com.aldavia.domain.SpeakingScene
import java.time.DayOfWeek
import java.time.LocalDate
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Passes the label, click handler, enabled and secondary flags straight to the design-system
 * button so speaking screens share one button style.
 */
@Composable
fun SceneButton(text: String, enabled: Boolean = true, secondary: Boolean = false, onClick: () -> Unit) {
    com.aldavia.designsystem.TpButton(text, onClick, enabled = enabled, secondary = secondary)
}

/**
 * Design-system card with the default card colour, used as the background of each dialog row.
 */
@Composable
fun SceneCard(color: Color = Tp.card, content: @Composable ColumnScope.() -> Unit) {
    com.aldavia.designsystem.TpCard(color = color, content = content)
}

/**
 * Header with a back action, used at the top of the scene page.
 */
@Composable
fun SceneTitle(title: String, onBack: () -> Unit) {
    com.aldavia.designsystem.TpHeader(title, onBack = onBack)
}

/**
 * Starts four separate effects on the model; screens call it once, before reading model state, and
 * pass includeQuota false to turn off both kinds of quota refresh.
 */
@Composable
fun ObserveSpeaking(model: SpeakingModel, includeQuota: Boolean = true, allowNetwork: Boolean = true) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val services = LocalAppServices.current
    // Keyed on percent, so the event is sent on first composition if percent is already 0, and
    // again each time it changes to 0; nothing is sent when telemetry is null.
    LaunchedEffect(model.percent) { if (model.percent == 0) services.telemetry?.event("quota_empty") }
    // Runs again whenever the model or either flag changes, so switching allowNetwork triggers a
    // new refresh.
    LaunchedEffect(model, includeQuota, allowNetwork) { model.refresh(includeQuota, allowNetwork) }
    // Compose runs the returned result when the owner or model changes or when this composable
    // leaves the screen.
    DisposableEffect(lifecycleOwner, model) {
        observeSpeakingEffect(lifecycleOwner, includeQuota, scope, model)
    }
    // Refreshes the quota once the reset time has passed, then retries every minute until the reset time changes.
    LaunchedEffect(model.resetsAt) {
        // Nothing waits or loops when quota is excluded or no reset time is known.
        if (!includeQuota) return@LaunchedEffect
        val resetsAt = model.resetsAt ?: return@LaunchedEffect
        // A reset time that has already passed, or is less than a second away, still waits 1000
        // ms: 90 s ahead gives 90000 ms, 5 s in the past gives 1000 ms.
        val delayMillis = java.time.Duration.between(model.clock.instant(), resetsAt).toMillis().coerceAtLeast(1000)
        delay(delayMillis)
        if (!isActive) return@LaunchedEffect
        model.refreshQuota()
        // Stops as soon as the model reports a different reset time; a new resetsAt also restarts
        // this effect through its key.
        while (true) {
            if (model.resetsAt != resetsAt) return@LaunchedEffect
            delay(60_000)
            if (!isActive) return@LaunchedEffect
            model.refreshQuota()
        }
    }
}

// Refreshes the quota each time the screen comes back to the foreground.
private fun observeSpeakingEffect(
    owner: LifecycleOwner,
    includeQuota: Boolean,
    scope: CoroutineScope,
    model: SpeakingModel,
): DisposableEffectResult {
    // The observer refreshes only on ON_START and never when includeQuota is false; the refresh
    // runs in the composition's scope, so leaving the screen cancels it.
    val observer = LifecycleEventObserver { _, event ->
        if (includeQuota && event == Lifecycle.Event.ON_START) scope.launch(block = ObserveSpeakingRefresh(model))
    }
    // addObserver replays lifecycle events up to the owner's current state, so an owner that is
    // already started delivers ON_START at once, and the refresh also runs at registration.
    owner.lifecycle.addObserver(observer)
    // Disposal goes through this result whenever the DisposableEffect in ObserveSpeaking is torn
    // down.
    return ObserveSpeakingDisposable(owner, observer)
}

/**
 * Speaking home page; every tap is sent to a caller callback or to a model action, and the page
 * itself holds no navigation state.
 */
@Composable
fun SpeakingHome(
    onScene: (String) -> Unit,
    onDialog: (String) -> Unit,
    model: SpeakingModel? = LocalAppServices.current.speaking,
    onTalk: () -> Unit = {},
    onTemporary: () -> Unit = {},
    onCoach: (UUID?, Boolean) -> Unit = { _, _ -> },
) {
    // A null model shows only the placeholder text and returns before any effect or list is set
    // up.
    if (model == null) { SpeakText("口语功能即将上线"); return }
    ObserveSpeaking(model)
    val s = LocalAppServices.current
    val scope = rememberCoroutineScope()
    val catalog = model.catalog
    // The selected category id; the string "all" means no filter and also enables the
    // new-this-week row.
    val category = model.data.category
    val progress = progressData()
    // 每个场景中今日新开的对话，与所属场景成对
    val newDialogs = (catalog?.scenes ?: emptyList()).flatMap { scene ->
        scene.dialogs.filter { SceneRules.isNew(it, model.today, model.opened) }.map { scene to it }
    }
    // The bottom padding leaves room below the last item so it is not hidden under the navigation
    // bar.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Tp.bg).statusBarsPadding().navigationBarsPadding().testTag("speak-home"),
        contentPadding = PaddingValues(
            start = TpSpace.page,
            end = TpSpace.page,
            top = TpSpace.regular,
            bottom = TpSpace.navClearance,
        ),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.cardSmall),
    ) {
        speakingHomeItems(
            model = model,
            catalog = catalog,
            selectedCategory = category,
            createdAt = newDialogs,
            data = progress,
            services = s,
            scope = scope,
            onOpenCoach = onCoach,
            onStartSam = onTalk,
            onOpenTemporary = onTemporary,
            onOpenDialog = onDialog,
            onOpenScene = onScene,
        )
    }
}

// Fills the speaking home list: header, coach and sam cards, categories and scenes.
private fun LazyListScope.speakingHomeItems(
    model: SpeakingModel,
    catalog: SpeakingCatalog?,
    selectedCategory: String,
    createdAt: List<Pair<SpeakingScene, SceneDialog>>,
    data: ProgressData,
    services: AppServices,
    scope: CoroutineScope,
    onOpenCoach: (UUID?, Boolean) -> Unit,
    onStartSam: () -> Unit,
    onOpenTemporary: () -> Unit,
    onOpenDialog: (String) -> Unit,
    onOpenScene: (String) -> Unit,
) {
    // The first item always holds the page title and the streak chip, whether or not the catalog
    // has loaded.
    item {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(TpMeasure.tight),
        ) { streakChip(data, services, this) }
    }
    // Shown only while the model reports offline; the retry action launches in the screen's scope.
    if (model.offline) {
        item {
            SceneCard(Tp.blueSoft) {
                SpeakText("网络不太好，口语练习需要联网", 14, Tp.blue)
                // The click lambda is remembered with scope and model as keys, so a new one is
                // made only when either changes.
                ActionText("重试", remember(scope, model) { { launchStreakAction(scope, model) } })
            }
        }
    }
    item { CoachHomeCard(model, onOpenCoach) }
    item { SamCard(model, onStartSam, onOpenTemporary) }
    item {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
        ) {
            // Before the first session the subtitle is a starter hint; after that it shows how
            // many sessions fall in the current week.
            SpeakText("场景对话", 22)
            SpeakText(
                if (model.data.sessions.isEmpty()) "从一个简单的开始" else "本周练了 ${weeklySessions(model)} 段",
                13,
                Tp.soft,
            )
        }
    }
    if (catalog != null) {
        item {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalAlignment = Alignment.Top,
            ) {
                // A synthetic "all" category is placed before the catalog's categories so the
                // first chip clears the filter.
                listOf(SpeakingCategory("all", "全部")).plus(catalog.categories).forEach { category ->
                    val unread = SceneRules.unseenCategoryDialogs(
                        catalog,
                        category.id,
                        model.today,
                        model.opened + model.data.seenCategoryDialogs,
                    ).isNotEmpty()
                    // The selected chip is drawn in ink with white text; the others use the card
                    // colour with ink text.
                    Box(
                        modifier = Modifier
                            .background(if (selectedCategory == category.id) Tp.ink else Tp.card, CircleShape)
                            .testTag("scene-category-${category.id}")
                            .clickable(
                                role = Role.Button,
                                onClick = remember(scope, model, category) { { launchCategoryAction(scope, model, category) } },
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        SpeakText(
                            category.name,
                            15,
                            if (selectedCategory == category.id) Color.White else Tp.ink,
                            Modifier.padding(horizontal = TpSpace.regular, vertical = TpSpace.regular),
                        )
                        // The dot shows when SceneRules finds unseen dialogs in the category,
                        // counting both opened dialogs and those already marked seen for
                        // categories as seen.
                        if (unread) {
                            Box(
                                modifier = Modifier
                                    .align(Alignment.TopEnd)
                                    .padding(top = 6.dp, end = 12.dp)
                                    .size(8.dp)
                                    .background(Tp.unreadDot, CircleShape)
                                    .testTag("category-unread-${category.id}"),
                            )
                        }
                    }
                }
            }
        }
        // The newcomer card appears only before any session is recorded, and only when
        // SceneRules.newcomer returns a dialog.
        if (model.data.sessions.isEmpty()) {
            SceneRules.newcomer(catalog)?.let { dialog ->
                item {
                    TpCard(variant = CardVariant.Large, color = Tp.brandSoft) {
                        // The owning scene is found by checking which scene's dialog list contains
                        // the recommended dialog.
                        val scene = catalog.scenes.first { dialog in it.dialogs }
                        SpeakText("新手推荐：${scene.name} · ${dialog.name}", 18)
                        ActionText("去练 ›", remember(onOpenDialog, dialog) { { onDialogSelected(onOpenDialog, dialog) } })
                    }
                }
            }
        }
        // The new-this-week row appears only under "all" and only when at least one dialog is new.
        if (selectedCategory == "all" && createdAt.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(TpMeasure.inset)) {
                    SpeakText("本周上新", 19)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each card is a pair from newDialogs; tapping it opens the dialog by id.
                        createdAt.forEach { (scene, dialog) ->
                            Column(
                                Modifier
                                    .width(TpMeasure.freshCard)
                                    .background(Tp.card, RoundedCornerShape(TpSpace.page))
                                    .clickable(
                                        role = Role.Button,
                                        onClick = remember(onOpenDialog, dialog) { { onDialogPicked(onOpenDialog, dialog) } },
                                    )
                                    .padding(TpMeasure.cardSmall),
                                verticalArrangement = Arrangement.spacedBy(TpSpace.small),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Image returns Unit, which is not null, so the avatar after ?: is
                                // drawn only when the scene has no cover.
                                speakingSceneCover(scene.id)?.let { cover ->
                                    Image(
                                        painter = painterResource(cover),
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxWidth().height(90.dp).clip(RoundedCornerShape(TpSpace.small)),
                                        contentScale = ContentScale.Crop,
                                    )
                                } ?: PartnerAvatar(dialog.role.voice, dialog.role.name)
                                SpeakText("新", 13, Tp.brand)
                                SpeakText(dialog.name, 19)
                                // The category is looked up by the scene's category id to show the
                                // category and scene names together.
                                catalog.categories.first { it.id == scene.category }.let { cat ->
                                    SpeakText("${cat.name} · ${scene.name}", 13, Tp.soft)
                                }
                            }
                        }
                    }
                }
            }
        }
        // Under "all", each category that has at least one scene gets a titled section with a
        // horizontal strip of tiles; categories with no scenes are skipped.
        if (selectedCategory == "all") {
            catalog.categories.forEach { category ->
                catalog.scenes.filter { it.category == category.id }.takeIf { it.isNotEmpty() }?.let { categoryScenes ->
                    item {
                        Column(verticalArrangement = Arrangement.spacedBy(TpMeasure.inset)) {
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                SpeakText(category.name, 20)
                                // The trailing link shows the scene count for that category and
                                // runs the category action in the screen's scope.
                                BasicText(
                                    "全部 ${categoryScenes.size} ›",
                                    Modifier
                                        .heightIn(min = TpSpace.touch)
                                        .clickable(
                                            role = Role.Button,
                                            onClick = remember(scope, model, category) { { launchSecondCategoryAction(scope, model, category) } },
                                        )
                                        .padding(vertical = TpSpace.compact),
                                    style = TpText.body,
                                )
                            }
                            Row(
                                Modifier.horizontalScroll(rememberScrollState()),
                                horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
                                verticalAlignment = Alignment.Top,
                            ) {
                                categoryScenes.forEach { scene ->
                                    Box(Modifier.width(TpMeasure.sceneTile)) {
                                        // The click wrapper is remembered per callback and scene,
                                        // so a new one is made only when either changes.
                                        SceneTile(scene, model, remember(onOpenScene, scene) { SpeakingHomeSceneClick(onOpenScene, scene) })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // With a specific category selected, only that category's scenes are listed, in
            // catalog order.
            val categoryScenes = catalog.scenes.filter { it.category == selectedCategory }
            // An empty category shows a coming-soon line, and the grid below then adds no rows.
            if (categoryScenes.isEmpty()) {
                item { SpeakText("这个分类的场景即将开放", 16, Tp.soft) }
            }
            // Two tiles per row: 5 scenes become rows of 2, 2 and 1.
            items(categoryScenes.chunked(2)) { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(TpMeasure.tight)) {
                    pair.forEach { scene ->
                        Box(Modifier.weight(1f)) { SceneTile(scene, model) { onSceneSelected(onOpenScene, scene) } }
                    }
                    // A lone last tile gets an equal-weight spacer next to it, so it keeps half
                    // the width instead of stretching across the row.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    } else if (!model.offline) {
        // With no catalog and a working connection, the text says scenes are coming when the
        // catalog is absent, and loading otherwise; when offline the offline card above is the
        // only notice.
        item { SpeakText(if (model.catalogAbsent) "这个分类的场景即将开放" else "正在加载场景…", 16, Tp.soft) }
    }
    // A zero-height last item, so spacedBy still puts one more gap after the last real item.
    item { Spacer(Modifier.height(0.dp)) }
}

// Page title followed by the streak chip, which opens the progress archive when tapped.
@Composable
private fun streakChip(data: ProgressData, services: AppServices, flowRowScope: FlowRowScope) {
    // Emits two children into the caller's FlowRow: the page title and the streak chip, which
    // SpaceBetween pushes to opposite ends.
    BasicText(text = "口语", style = TpText.pageTitle)
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The streak is computed for the day given by services.beijingToday.
        val current = data.streak(services.beijingToday).current
        // A current streak of 0 shows a prompt to start today; any other value shows the number of
        // consecutive days, e.g. 4 gives "连续 4 天".
        val text = if (current == 0) "🔥 今天开个头" else "🔥 连续 $current 天"
        SpeakText(
            text = text,
            size = 13,
            color = Tp.ink,
            modifier = Modifier
                .clickable {
                    // Pushes the progress archive route onto the speaking tab's stack.
                    services.navigation.push(RootTab.SPEAKING, ArchiveRoute.Progress)
                }
                .background(Tp.brandSoft, CircleShape)
                .padding(TpSpace.small)
        )
    }
}

/**
 * Builds the action from the model and runs it with the launched coroutine as its scope, so it
 * runs off the click handler.
 */
private fun launchStreakAction(coroutineScope: CoroutineScope, model: SpeakingModel) {
    coroutineScope.launch {
        SpeakingHomeRefresh(model)(this)
    }
}

/**
 * Runs the category action for the tapped chip in a new coroutine in the screen's scope.
 */
private fun launchCategoryAction(coroutineScope: CoroutineScope, model: SpeakingModel, category: SpeakingCategory) {
    coroutineScope.launch {
        SpeakingHomeCategory(model, category)(this)
    }
}

/**
 * Passes only the dialog id to the caller's callback.
 */
private fun onDialogSelected(onSelectDialog: (String) -> Unit, dialog: SceneDialog) {
    onSelectDialog(dialog.id)
}

/**
 * Passes only the dialog id to the caller's callback.
 */
private fun onDialogPicked(onSelectDialog: (String) -> Unit, dialog: SceneDialog) {
    onSelectDialog(dialog.id)
}

/**
 * Runs the category action for a section's "all" link in a new coroutine in the screen's scope.
 */
private fun launchSecondCategoryAction(coroutineScope: CoroutineScope, model: SpeakingModel, category: SpeakingCategory) {
    coroutineScope.launch {
        SpeakingHomeCategoryReload(model, category)(this)
    }
}

/**
 * Passes only the scene id to the caller's callback.
 */
private fun onSceneSelected(onSelectScene: (String) -> Unit, scene: SpeakingScene) {
    onSelectScene(scene.id)
}

/**
 * Returns a cover drawable for each scene id listed here and null for any other id, so callers can
 * draw a fallback instead.
 */
fun speakingSceneCover(id: String): Int? {
    return when (id) {
        "airport" -> R.drawable.a8f4_cover_airport_1
        "cafe" -> R.drawable.a8f4_cover_cafe_2
        "hotel" -> R.drawable.a8f4_speaking_hotel
        "clinic" -> R.drawable.a8f4_speaking_clinic
        "standup" -> R.drawable.a8f4_speaking_standup
        "bank" -> R.drawable.a8f4_speaking_bank
        "restaurant" -> R.drawable.a8f4_cover_others_2
        "trade" -> R.drawable.a8f4_speaking_trade
        "neighbors" -> R.drawable.a8f4_speaking_neighbors
        "gym" -> R.drawable.a8f4_cover_gym_1
        else -> null
    }
}

/**
 * Scene card: cover or colour block on top, then name, completion count and number of new dialogs;
 * the whole tile is one button.
 */
@Composable
fun SceneTile(scene: SpeakingScene, model: SpeakingModel, onClick: () -> Unit) {
    // Clip comes before background so the card colour follows the rounded corners.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(TpSpace.page)).background(Tp.card).testTag("speakingScene-${scene.id}").clickable(role = Role.Button, onClick = onClick)) {
        val cover = speakingSceneCover(scene.id)
        // Cover images are cropped to a 1.8:1 box; two ids use a vertical bias of -0.2 so the crop
        // keeps a little more of the upper part of the image.
        if (cover != null) Image(
            painterResource(cover), null,
            Modifier.fillMaxWidth().aspectRatio(1.8f).testTag("speakingPhoto-${scene.id}"),
            alignment = if (scene.id == "neighbors" || scene.id == "clinic") BiasAlignment(0f, -0.2f) else Alignment.Center,
            contentScale = ContentScale.Crop
        ) else Box(
            Modifier.fillMaxWidth().aspectRatio(1.8f)
                .background(runCatching { Color(AndroidColor.parseColor(scene.color)) }.getOrDefault(Tp.brandSoft)),
            contentAlignment = Alignment.Center
        ) {
            // The fallback icon depends on the scene id: two ids have their own icons, and every
            // other id uses the chat icon.
            TpIcon(
                when (scene.id) { "hotel" -> TpIcons.hotel; "standup" -> TpIcons.desktop; else -> TpIcons.chat },
                modifier = Modifier.size(TpSpace.touch)
            )
        }
        Column(Modifier.padding(TpSpace.compact), verticalArrangement = Arrangement.spacedBy(TpMeasure.tight)) {
            SpeakText(scene.name, 18)
            // A scene with no dialogs shows a coming-soon line instead of a 0/0 count; otherwise
            // e.g. 2 of 5 completed shows 2/5.
            SpeakText(
                if (scene.dialogs.isEmpty()) "即将开放" else "已完成 ${completedDialogs(scene, model)}/${scene.dialogs.size}",
                13, color = Tp.soft
            )
            // The tag appears only when at least one dialog passes SceneRules.isNew, e.g. 2 gives
            // "+2 新".
            val fresh = scene.dialogs.count { SceneRules.isNew(it, model.today, model.opened) }
            if (fresh > 0) SpeakText("+$fresh 新", 13, color = Tp.brand)
        }
    }
}

/**
 * Page for a single scene: a summary card, a switch between dialogs and common words, and, on the
 * dialog side, completed and remaining lists filtered by level.
 */
@Composable
fun SceneList(
    sceneId: String,
    onBack: () -> Unit,
    onDialog: (String) -> Unit,
    onMissing: () -> Unit = onBack
) {
    // Without a speaking model the page draws nothing.
    val model = LocalAppServices.current.speaking ?: return

    ObserveSpeaking(model)
    // The scene is looked up by id on each composition, so it becomes available once the catalog
    // arrives.
    val scene = model.catalog?.scenes?.firstOrNull { it.id == sceneId }
    // Nothing is drawn while the scene is not found; before loading finishes this is only a wait.
    if (scene == null) {
        // Once the catalog has loaded, a scene id that is not in it is reported as missing.
        LaunchedEffect(model.loaded, sceneId) {
            // onMissing defaults to onBack, so an unknown id closes the page unless the caller
            // passes something else.
            if (model.loaded) onMissing()
        }
        return
    }
    // True when the common-words tab is selected.
    val words = remember { mutableStateOf(false) }
    // The selected level pill label; it starts on one of the four labels below, and that label
    // matches no filter branch, so every dialog is kept.
    val level = remember { mutableStateOf("全部") }
    // When false, each list below shows only its first dialog.
    val unlocked = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = TpSpace.page),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SceneTitle(scene.name, onBack)
        // A dialog counts as done only when its progress says completed; dialogs with no progress
        // entry do not count.
        val done = scene.dialogs.count { model.data.dialogs[it.id]?.completed == true }
        val freshCount = scene.dialogs.count { SceneRules.isNew(it, model.today, model.opened) }
        TpCard(color = Tp.brandSoft) {
            // If the category id is not in the catalog, the name is empty and the line starts with
            // the separator.
            SpeakText(model.catalog?.categories?.firstOrNull { it.id == scene.category }?.name.orEmpty() + " \u00B7 " + scene.name, 20)
            // The summary shows the total number of dialogs, the number done and the number that
            // are new.
            SpeakText("${scene.dialogs.size} \u6BB5\u5BF9\u8BDD \u00B7 \u5DF2\u5B8C\u6210 $done \u00B7 $freshCount \u6BB5\u65B0\u4E0A", 14, Tp.soft)
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = TpSpace.compact)
                    .height(TpMeasure.progress)
                    .background(Tp.line, CircleShape)
            ) {
                // The fill is drawn only when done is above 0, which also means the scene has
                // dialogs, so the division never uses 0; 3 of 4 done fills 0.75 of the width.
                if (done > 0) {
                    Box(
                        Modifier
                            .fillMaxWidth(done.toFloat() / scene.dialogs.size)
                            .fillMaxHeight()
                            .background(Tp.ok, CircleShape)
                    )
                }
            }
        }
        Spacer(Modifier.height(TpSpace.compact))
        // Segment index 1 is the words tab: selecting it sets words to true, and index 0 sets it
        // to false.
        TpSegments(listOf("\u5BF9\u8BDD", "\u5E38\u7528\u8BCD"), if (words.value) 1 else 0, { words.value = it == 1 })
        // The words tab replaces the whole filter row and dialog lists.
        if (words.value) SceneWords(scene, model) else {
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalAlignment = Alignment.Top
            ) {
                // Tapping a pill stores its label, and the filters below compare against the same
                // literals.
                listOf("\u672A\u7EC3\u8FC7", "\u5168\u90E8", "\u5165\u95E8", "\u8FDB\u9636").forEach { selected ->
                    TpPill(selected, selected == level.value, { level.value = selected })
                }
            }
            val active = level.value
            // Two labels keep only dialogs of level basic or advanced; one keeps dialogs whose
            // progress is not marked practiced, including dialogs with no progress; any other
            // label keeps all of them.
            val filtered = scene.dialogs.filter {
                when (active) {
                    "\u5165\u95E8" -> it.level == "basic"
                    "\u8FDB\u9636" -> it.level == "advanced"
                    "\u672A\u7EC3\u8FC7" -> model.data.dialogs[it.id]?.practiced != true
                    else -> true
                }
            }
            // Completed dialogs follow the level filter only for the two level labels; the
            // not-practiced label does not narrow this list.
            val completedDialogs = scene.dialogs.filter {
                model.data.dialogs[it.id]?.completed == true &&
                    (active !in listOf("\u5165\u95E8", "\u8FDB\u9636") || it.level == if (active == "\u5165\u95E8") "basic" else "advanced")
            }
            LazyColumn(
                modifier = Modifier.testTag("scene-dialog-list"),
                verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
                contentPadding = PaddingValues(bottom = TpSpace.section)
            ) {
                // The expand pill appears only when one of the lists has more than one dialog,
                // since with one or zero items expanding would change nothing.
                item {
                    SectionHead(
                        "\u5DF2\u5BF9\u8BDD\u8BA1\u6570\u533A\u95F4",
                        if (unlocked.value) "\u5DF2\u5B8C\u6210 / ${completedDialogs.size} \u6BB5" else "${completedDialogs.size} \u6BB5",
                        action = {
                            if (completedDialogs.size > 1 || filtered.size > 1) {
                                TpPill(
                                    if (unlocked.value) "\u6536\u8D77" else "\u5C55\u5F00",
                                    unlocked.value,
                                    { unlocked.value = !unlocked.value }
                                )
                            }
                        }
                    )
                }
                // An empty completed list shows an empty-state message instead of rows.
                if (completedDialogs.isEmpty()) {
                    item { TpEmpty("\u8FD8\u6CA1\u6709\u5DF2\u5B8C\u6210\u5BF9\u8BDD", "\u5B8C\u6210\u4E00\u6BB5\u7EC3\u4E60\u540E\uFF0C\u5B83\u4F1A\u81EA\u52A8\u8FDB\u5165\u8FD9\u91CC\u3002") }
                } else {
                    // Key prefixes differ between the two lists because a completed dialog can
                    // also be in the filtered list, and LazyColumn needs unique keys.
                    items(
                        items = if (unlocked.value) completedDialogs else completedDialogs.take(1),
                        key = { "done-${it.id}" }
                    ) { dialog -> DialogRow(dialog, model) { onDialog(dialog.id) } }
                }

                // The second section's count is the size of the filtered list, even while only its
                // first row is shown.
                item {
                    SectionHead(
                        "\u672A\u5BF9\u8BDD\u8BA1\u6570\u533A\u95F4",
                        "${filtered.size} \u6BB5"
                    )
                }
                // An empty filtered list shows its own empty-state message.
                if (filtered.isEmpty()) {
                    item { TpEmpty("\u8FD9\u5C42\u5BF9\u8BDD\u5DF2\u7EC3\u5B8C\u7684", "\u7EE7\u7EED\u7528\u5E38\u7528\u8BCD\u6216\u5176\u4ED6\u5C42\u6B21\u6269\u5C55\u8868\u8FBE\u3002") }
                } else {
                    // The same unlocked flag collapses or expands both lists together.
                    items(
                        items = if (unlocked.value) filtered else filtered.take(1),
                        key = { "unopened-${it.id}" }
                    ) { dialog -> DialogRow(dialog, model) { onDialog(dialog.id) } }
                }
            }
        }
    }
}

// Scene list: the dialog groups, the completed-dialog section and the toggle that shows it.
private fun sceneListLambda5(state: MutableState<Boolean>): Boolean = state.value

private fun sceneListLambda6(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sceneListLambda8(state: MutableState<String>): String = state.value

private fun sceneListLambda11(state: MutableState<Boolean>): Boolean = state.value

private fun sceneListLambda12(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Text change callback: stores the new text in the list's text state.
private fun sceneListTextChanged(value: String, state: MutableState<String>) {
    setDialogText(state, value)
}

private fun sceneListLambda13(
    scene: SpeakingScene,
    dialogs: List<SceneDialog>,
    completedDialogs: List<SceneDialog>,
    model: SpeakingModel,
    navigate: (SceneDialog) -> Unit,
    doneExpanded: MutableState<Boolean>,
): LazyListScope.() -> Unit = {
            if (scene.dialogs.isEmpty()) {
                item {
                    BasicText("场景学习中", style = TpText.cardTitle)
                }
            }
            val formalDialogs =
                dialogs.filter {
                    model.data.dialogs[it.id]?.completed != true
                }
            formalDialogs.groupBy {
                it.group
            }.forEach { (group, groupDialogs) ->
                item { BasicText(group, style = TpText.cardTitle) }
                items(
                    items = groupDialogs,
                    key = { it.id },
                ) { dialog ->
                        DialogRow(
                            dialog = dialog,
                            model = model,
                            onClick = { navigate(dialog) },
                        )
                }
            }
            if (completedDialogs.isNotEmpty()) {
                item {
                    ActionText(
                        "已完成 ${completedDialogs.size} 段 · 点开查看 ${if (doneExpanded.value) "⌃" else "⌄"}",
                        remember { { doneExpanded.value = !doneExpanded.value } },
                    )
                }
                if (doneExpanded.value) {
                    items(
                        items = completedDialogs,
                        key = { "done-${it.id}" },
                    ) { dialog ->
                    DialogRow(
                        dialog = dialog,
                        model = model,
                        onClick = { navigate(dialog) },
                    )
                }
                }
            }
        }

// Section header of the scene page, with an optional trailing action.
@Composable
private fun SectionHead(title: String, subtitle: String, action: @Composable () -> Unit = {}) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { SectionHeader(title, subtitle) }
        action()
    }
}

/**
 * Centred two-line empty state: a title, and a softer body line below it.
 */
@Composable
private fun TpEmpty(title: String, body: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = TpSpace.compact), horizontalAlignment = Alignment.CenterHorizontally) {
        SpeakText(title, 16)
        SpeakText(body, 13, Tp.soft)
    }
}

/**
 * One dialog as a tappable card: partner avatar, name, partner, level and length, plus a star
 * summary of the best result so far.
 */
@Composable
internal fun DialogRow(dialog: SceneDialog, model: SpeakingModel, onClick: () -> Unit) {
    // A dialog without a progress entry counts as 0 stars and not practiced.
    val progress = model.data.dialogs[dialog.id]
    val best = progress?.bestStars ?: 0
    Box(Modifier.clickable(onClick = onClick, role = Role.Button)) {
        SceneCard {
            Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalAlignment = Alignment.CenterVertically) {
                PartnerAvatar(dialog.role.voice, dialog.role.name)
                Column(Modifier.weight(1f)) {
                    SpeakText(dialog.name, size = 20)
                    // Any level other than basic is shown with the advanced label.
                    val level = if (dialog.level == "basic") "入门" else "进阶"
                    SpeakText("和 ${dialog.role.name} · $level · ${dialog.minutes} 分钟",
                        size = 14, color = Tp.soft)
                    // The new tag uses the same SceneRules.isNew check as the tiles and the home
                    // list.
                    if (SceneRules.isNew(dialog, model.today, model.opened))
                        SpeakText("新", size = 13, color = Tp.brand)
                }
                Column(Modifier.widthIn(max = TpSpace.navClearance), horizontalAlignment = Alignment.End) {
                    // Stars are out of three: best 2 gives ★★☆; a practiced dialog with 0 stars
                    // shows a dash instead of three empty stars.
                    val text = when {
                        progress?.practiced == true && best == 0 -> "—"
                        else -> "★".repeat(best) + "☆".repeat(3 - best)
                    }
                    // Gold only when at least one star has been earned.
                    SpeakText(text, size = 14, color = if (best > 0) Tp.warn else Tp.soft)
                    // The caption is chosen in this order: a best result if stars exist, then not
                    // yet completed if practiced, otherwise never practiced.
                    SpeakText(if (best > 0) "历史最好" else if (progress?.practiced == true) "尚未完成" else "未练过", size = 13, color = Tp.soft)
                }
            }
        }
    }
}

/**
 * Counts dialogs whose progress says completed; the tile shows this number over the scene's dialog
 * count.
 */
private fun completedDialogs(scene: SpeakingScene, model: SpeakingModel) =
    scene.dialogs.count { model.data.dialogs[it.id]?.completed == true }

/**
 * Counts recorded sessions dated on or after this week's Monday.
 */
private fun weeklySessions(model: SpeakingModel): Int {
    // Moves today back to the Monday of its Monday-to-Sunday week: a Thursday goes back three
    // days, a Sunday six, and a Monday stays the same.
    val start = model.today.with(DayOfWeek.MONDAY)
    return model.data.sessions.values.count {
        // Each stored value is parsed as an ISO yyyy-MM-dd date, and a value that does not parse
        // throws DateTimeParseException.
        LocalDate.parse(it) >= start
    }
}
