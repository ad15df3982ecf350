/*
 * Shows one diary photo entry in detail: the photo with animated sticker pins, the words found in
 * it, two bottom actions, an overflow menu, a scene picker and a delete confirmation.
 * PhotoDetailView resolves the entry from the archive, or from the Switcher's saved pick in a
 * merged group. It keeps one local flag per overlay and per load-animation step, and passes them
 * down to private composables together with callbacks that change those flags. Entry changes go
 * through updateEntry, which puts the new copy into services first and then saves it in a
 * coroutine. Deleting first moves the screen to a sibling entry, or leaves it, and then deletes in
 * a NonCancellable coroutine.
 */
package com.aldavia.app.photo

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.EaseOut
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.AppServices
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.LocalAppServices
import com.aldavia.app.StickerPins
import com.aldavia.app.archive.BadgeStyle
import com.aldavia.app.archive.DashedDivider
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.app.archive.GoChevron
import com.aldavia.app.archive.SectionHeader
import com.aldavia.app.archive.WordBadge
import com.aldavia.app.archive.card
import com.aldavia.app.speaking.ActionText
import com.aldavia.app.speaking.SpeakingDialog
import com.aldavia.app.telemetry.TelemetryScreen
import com.aldavia.designsystem.BackChevron
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.StickerPinState
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.GroupWord
import com.aldavia.domain.PhotoGroup
import com.aldavia.domain.PhotoScene
import com.aldavia.domain.PhotoStage
import com.aldavia.domain.Sticker
import com.aldavia.domain.WordKey
import com.aldavia.domain.WordStatus
import com.aldavia.domain.displayName
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Colours of the delete confirmation sheet; the menu's delete label and icon share Destructive.
private val Destructive = Tp.bad
/**
 * SheetBackground fills only the upper card holding the message and the delete button; the cancel
 * card below it is plain white.
 */
private val SheetBackground = Tp.paper
private val SheetSecondary = Tp.soft
private val SheetAccent = Tp.ink

/**
 * The screen's entry point. entryId is the entry from the route, but a Switcher pick overrides it.
 * onOpen is used for forward navigation (poster, coach), while onOpenOrBack is used for the scene
 * chip and word rows. When the group or entry can't be found, for example after the last photo of
 * a group is deleted, it calls onBack once and draws only the background.
 */
@Composable
fun PhotoDetailView(
    entryId: UUID,
    onBack: () -> Unit,
    onOpen: (ArchiveRoute) -> Unit,
    onOpenOrBack: (ArchiveRoute) -> Unit,
) {
    // Services come from a CompositionLocal, so the archive, photos, telemetry and toast all come
    // from the same provider as the rest of the app.
    val services = LocalAppServices.current
    // The scope is bound to this composition; updateEntry launches saves in it, and deleteEntry
    // launches its delete in it with NonCancellable.
    val scope = rememberCoroutineScope()
    // Id of the entry picked in the Switcher of a merged group; null shows entryId.
    val switchIdState = rememberSaveable { mutableStateOf<String?>(null) }
    // The pick is saved as a String because rememberSaveable can store it directly; it is parsed
    // back with UUID::fromString on every recomposition.
    var switchId by switchIdState
    // The id actually shown: the Switcher's pick if there is one, otherwise the route's entryId.
    val id = switchId?.let(UUID::fromString) ?: entryId
    val archive = services.archive
    // The entry is looked up inside its group's entries by id, so a pick that is no longer in the
    // group yields null and is handled by the early return below.
    val group = archive.group(id)
    val entry = group?.entries?.firstOrNull { it.id == id }

    // These use plain remember, so they reset when the composition is recreated; the
    // LaunchedEffect below then runs again and repeats the load animation.
    var photo by remember { mutableStateOf<ImageBitmap?>(null) }
    // shown counts how many stickers are revealed so far; it runs from 0 up to
    // entry.stickers.size.
    var shown by remember { mutableIntStateOf(0) }
    var lifted by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var delOpen by remember { mutableStateOf(false) }
    var sceneSheetOpen by remember { mutableStateOf(false) }

    // Reports this screen to telemetry under the name "result".
    TelemetryScreen("result", services.telemetry)

    // onStopOrDispose runs when the lifecycle drops below STARTED or the effect leaves
    // composition, so sending the app to the background also logs entry_closed.
    LifecycleStartEffect(Unit) {
        onStopOrDispose { services.telemetry?.event("entry_closed") }
    }

    // LaunchedEffect(Unit) calls onBack only once while this branch stays composed, not on every
    // recomposition.
    if (group == null || entry == null) {
        LaunchedEffect(Unit) { onBack() }
        Box(Modifier.fillMaxSize().background(Tp.bg))
        return
    }

    // Loads the photo, lifts the frame, then reveals the stickers one by one.
    LaunchedEffect(entry.id) {
        // Resets the animation state first, so switching to another entry starts hidden and
        // unlifted.
        shown = 0
        lifted = false
        // Tries the cache first and falls back to loading the image, both at size 1600. If both
        // return null, photo stays null and PhotoFrame shows only a black box with no pins.
        photo = services.photos.cached(entry.id, 1600)?.asImageBitmap()
        if (photo == null) photo = services.photos.image(entry.id, 1600)?.asImageBitmap()
        // The delays start only after the image has loaded. For 3 stickers: lifted becomes true
        // 200 ms after loading, and shown becomes 1, 2, 3 at 450, 570 and 690 ms. The effect is
        // keyed on entry.id, so a new entry cancels a reveal still in progress and restarts it.
        delay(200)
        lifted = true
        delay(250)
        for (i in 0 until entry.stickers.size) {
            shown = i + 1
            delay(120)
        }
    }

    // This label shows only in the overflow menu, and only when the entry is a hero. The entry's
    // creation date is compared with services.beijingToday to pick one of two texts.
    val heroScene = if (DayText.date(entry.createdAt) == services.beijingToday) "今日主角" else "这天的主角"
    // Remembered with archive and group as keys, so words and duplicates are computed again only
    // when either key changes.
    val words = remember(archive, group) { archive.words(group) }
    val duplicates = remember(archive, group) { archive.duplicates(group) }
    val hero = remember(archive, entry) { archive.isHero(entry) }

    // The handler is enabled only while an overlay is open; it closes all three at once. Otherwise
    // the back press goes on to the surrounding navigation.
    val s1 = menuOpen || delOpen || sceneSheetOpen
    BackHandler(s1) { menuOpen = false; delOpen = false; sceneSheetOpen = false }

    // The section header shows newCount new words and words.size minus newCount seen words; with 5
    // words of which 2 are new, it shows 2 and 3.
    val newCount = words.count { it.isNew }

    Box(Modifier.fillMaxSize().background(Tp.bg)) {
        // While a sheet or menu is open, the content below is hidden from accessibility.
        val activeSheet = menuOpen || delOpen || sceneSheetOpen
        Column(
            Modifier
                .fillMaxSize()
                .then(if (activeSheet) Modifier.clearAndSetSemantics { } else Modifier),
        ) {
            // weight(1f) gives this column all the height left above Actions, so only this part
            // scrolls and the action buttons stay at the bottom.
            Column(
                Modifier
                    .weight(1f)
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(start = TpSpace.page, end = TpSpace.page, top = TpSpace.small, bottom = TpSpace.regular),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The scene callback does nothing when entry.scene is null, and TopBar shows the
                // chip only when a scene is set.
                TopBar(entry, onBack, { entry.scene?.let { onOpenOrBack(ArchiveRoute.Scene(it)) } }, { menuOpen = true })

                // For merged groups the title adds the number of photos in the group after the
                // entry's name.
                BasicText(
                    if (group.isMerged) "${entry.displayName()} · ${group.entries.size} 张合并" else entry.displayName(),
                    Modifier.padding(bottom = TpMeasure.tight),
                    TextStyle(Tp.ink, TpFontSize.size23, FontWeight.Bold),
                )
                BasicText(
                    "${DayText.monthDay(entry.createdAt)} ${DayText.time(entry.createdAt)} · 识别到 ${entry.stickers.size} 样东西",
                    Modifier.padding(bottom = TpMeasure.inset),
                    TextStyle(Tp.soft, TpFontSize.size14),
                )

                // Picking a thumbnail changes switchId, which changes id. That in turn triggers a
                // new group lookup and restarts the load LaunchedEffect for the picked entry.
                if (group.isMerged) {
                    Switcher(group, entry) { switchId = it.id.toString() }
                }

                // A pin is drawn as KNOWN only when the archive has its word, keyed by
                // WordKey.head of the sticker's English text, with status MASTERED. The tap
                // callback only logs an event and ignores the sticker.
                PhotoFrame(
                    entry, photo,
                    lifted,
                    shown,
                    { sticker ->
                        if (archive.words[WordKey.head(sticker.en)]?.status == WordStatus.MASTERED) {
                            StickerPinState.KNOWN
                        } else {
                            StickerPinState.NORMAL
                        }
                    },
                    { services.telemetry?.event("sticker_tap") },
                )

                SectionHeader(
                    "新词 $newCount · 见过 ${words.size - newCount}",
                    "点单词看释义",
                )
                // The duplicates note appears only for a group with duplicates; their names are
                // joined with "、" and shown in a serif span.
                if (duplicates.isNotEmpty()) {
                    BasicText(
                        buildAnnotatedString {
                            append("${group.entries.size} 张合并后，重复的 ")
                            withStyle(TpType.serif(TpFontSize.size12).toSpanStyle()) { append(duplicates.joinToString("、")) }
                            append(" 只算一次")
                        },
                        Modifier
                            .padding(bottom = TpSpace.small)
                            .fillMaxWidth()
                            .background(Tp.brandSoft, RoundedCornerShape(TpSpace.compact))
                            .padding(horizontal = TpSpace.compact, vertical = TpSpace.small),
                        TextStyle(Tp.ink, TpFontSize.size12, lineHeight = TpFontSize.size18),
                    )
                }
                // Tapping a word row goes to that word's route through onOpenOrBack.
                WordList(words) { onOpenOrBack(ArchiveRoute.Word(it.key)) }
            }

            // Both actions use the entry currently shown; the poster action may first mark the
            // entry completed, as openPoster describes.
            Actions(entry, { openPoster(entry, onOpen, services, scope) }, { openCoach(onOpen, entry) })
        }

        // The hero slot passes the menu's upper items. Each item closes the menu before acting,
        // and the delete row swaps the menu for the delete sheet.
        MoreMenu(
            menuOpen,
            { menuOpen = false },
            {
                // The hero label is plain text with no click action; it only appears for a hero
                // entry.
                if (hero) {
                    BasicText(heroScene, style = TpText.body)
                }
                BasicText(
                    "海报",
                    Modifier.fillMaxWidth().clickable {
                        menuOpen = false
                        openPoster(entry, onOpen, services, scope)
                    },
                    TpText.body,
                )
                BasicText(
                    "改场景",
                    Modifier.fillMaxWidth().clickable {
                        menuOpen = false
                        // Opening the scene sheet right after closing the menu means the two
                        // overlays are never open together.
                        sceneSheetOpen = true
                    },
                    TpText.body,
                )
            },
            { menuOpen = false; delOpen = true },
        )

        // The sheet lists every scene in PhotoScene.fixed followed by OTHER. Each row is a
        // radio-style button whose selected semantics and check mark follow the entry's current
        // scene.
        if (sceneSheetOpen) {
            SpeakingDialog({ sceneSheetOpen = false }, true) {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = TpMeasure.sheetMax)
                        .background(Tp.paper, TpShape.card)
                        .verticalScroll(rememberScrollState())
                        .padding(TpSpace.page)
                        .testTag("changeScene"),
                ) {
                    BasicText("改场景", style = TpText.cardTitle)
                    for (sc in PhotoScene.fixed + PhotoScene.OTHER) {
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .clickable(role = Role.RadioButton) {
                                    // The copy with the new scene goes through updateEntry, so it
                                    // is stored in memory at once and saved in the background. The
                                    // sheet then closes and a toast names the new scene.
                                    updateEntry(services, scope, entry.copy(scene = sc))
                                    sceneSheetOpen = false
                                    services.setToast("已移到「${sc.zh}」")
                                }
                                .testTag("choose-scene-${sc.rawValue}")
                                .semantics { selected = entry.scene == sc },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            BasicText(sc.zh, Modifier.weight(1f), TpText.body)
                            if (entry.scene == sc) BasicText("✓", style = TpText.body)
                        }
                    }
                }
            }
        }

        // Confirming closes the sheet before deleting, so the sheet begins its exit animation
        // while deleteEntry moves the screen on.
        DeleteSheet(
            delOpen,
            { delOpen = false },
            {
                delOpen = false
                // switchIdState is passed as a whole so that deleteEntry can point the screen at a
                // sibling entry of the group.
                deleteEntry(group, onBack, scope, entry, switchIdState, services)
            },
        )
    }
}

// Applies the change in memory right away and persists it in the background.
private fun updateEntry(services: AppServices, scope: CoroutineScope, updated: DiaryEntry) {
    // put runs synchronously, before the save coroutine has even started.
    services.put(updated)
    scope.launch {
        services.save(updated)
    }
}

// An entry that can no longer be generated is completed and opened as a poster.
private fun pinHero(
    entry: DiaryEntry,
    services: AppServices,
    label: String,
    navigate: (ArchiveRoute) -> Unit,
    scope: CoroutineScope,
) {
    // Read from the unchanged entry, so the same value decides both the new stage and whether to
    // navigate afterwards.
    val allowsGeneration = entry.stage.allowsGeneration
    // For an entry whose stage does not allow generation, the stage becomes COMPLETED and it opens
    // as a poster. Otherwise the stage is kept and only heroPinnedAt is set. In both cases the
    // toast names the label.
    updateEntry(
        services,
        scope,
        entry.copy(
            stage = if (!allowsGeneration) PhotoStage.COMPLETED else entry.stage,
            heroPinnedAt = Instant.now(),
        ),
    )
    services.toast = "已设为$label ⭐"
    if (!allowsGeneration) {
        navigate(ArchiveRoute.Poster(entry.id))
    }
}

/**
 * Always goes to the poster route; an entry whose stage does not allow generation is first saved
 * as COMPLETED through updateEntry.
 */
private fun openPoster(
    entry: DiaryEntry,
    navigate: (ArchiveRoute) -> Unit,
    services: AppServices,
    scope: CoroutineScope,
) {
    // Unlike pinning, this completes the entry without touching heroPinnedAt.
    if (!entry.stage.allowsGeneration) {
        updateEntry(services, scope, entry.copy(stage = PhotoStage.COMPLETED))
    }
    navigate(ArchiveRoute.Poster(entry.id))
}

// Selects another photo of the group, or leaves the view when none is left, then deletes the entry.
private fun deleteEntry(
    group: PhotoGroup,
    onBack: () -> Unit,
    scope: CoroutineScope,
    entry: DiaryEntry,
    selectedId: MutableState<String?>,
    services: AppServices,
) {
    // Picks the first other entry of the group captured when delete was confirmed. In a group of
    // three, deleting the first entry shows the second one; in a group of one, next is null and
    // the screen goes back.
    val next = group.entries.firstOrNull { it.id != entry.id }
    if (next != null) {
        // Setting the saved pick makes PhotoDetailView show the sibling on its next recomposition,
        // before the delete has finished.
        selectedId.value = next.id.toString()
    } else {
        onBack()
    }
    // Detached from the screen's job so leaving the view does not cancel the delete or its toast.
    scope.launch(NonCancellable) {
        services.delete(entry.id)
        // The toast is set only after delete returns, so it does not appear if delete throws.
        services.toast = "已删除这张照片"
    }
}

/**
 * Navigates straight to the coach route for the entry; unlike openPoster, it does not change the
 * stage.
 */
private fun openCoach(navigate: (ArchiveRoute) -> Unit, entry: DiaryEntry) {
    navigate(ArchiveRoute.Coach(entry.id))
}

/**
 * Builds the hero items for a menu. HeroControl pins the entry through pinHero and closes the
 * menu. The scene action appears only when the entry already has a scene; it closes the menu and
 * opens the picker through the MutableState objects passed in.
 */
@Composable
private fun HeroMenuContent(
    isHero: Boolean,
    label: String,
    entry: DiaryEntry,
    services: AppServices,
    scope: CoroutineScope,
    navigate: (ArchiveRoute) -> Unit,
    showHeroMenu: MutableState<Boolean>,
    showScenePicker: MutableState<Boolean>,
) {
    HeroControl(
        isHero,
        label,
        !entry.stage.allowsGeneration,
        Modifier.fillMaxWidth(),
    ) {
        showHeroMenu.value = false
        pinHero(entry, services, label, navigate, scope)
    }
    if (entry.scene != null) {
        ActionText("改场景") {
            showHeroMenu.value = false
            showScenePicker.value = true
        }
    }
}

/** 顶栏：返回 / 场景标（可点）/ 更多。 */
@Composable
private fun TopBar(entry: DiaryEntry, onBack: () -> Unit, onScene: () -> Unit, onMore: () -> Unit) {
    // The two weighted spacers share the free width equally, so the scene chip sits centered
    // between the back chevron and the more button.
    Row(
        modifier = Modifier.fillMaxWidth().padding(bottom = TpSpace.regular),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        BackChevron("返回", Tp.ink, onBack)
        Spacer(Modifier.weight(1f))
        val scene = entry.scene
        if (scene != null) {
            BasicText(
                text = "${scene.zh} · ${scene.en} ›",
                modifier = Modifier
                    .background(Tp.blueSoft, CircleShape)
                    .clip(CircleShape)
                    .clickable(role = Role.Button, onClick = onScene)
                    .testTag("sceneChip")
                    .semantics { contentDescription = "${scene.zh}场景" }
                    .padding(TpMeasure.inset, TpMeasure.ringStroke),
                style = TextStyle(color = Tp.blue, fontSize = TpFontSize.size12, fontWeight = FontWeight.Bold)
            )
        }
        Spacer(Modifier.weight(1f))
        // The box has the full touch size, while CenterEnd keeps the small dots icon flush with
        // the right edge.
        Box(
            modifier = Modifier
                .size(TpSpace.touch)
                .clickable(role = Role.Button, onClick = onMore)
                .semantics { contentDescription = "更多" },
            contentAlignment = Alignment.CenterEnd
        ) {
            // 「更多」图标：三个等距圆点，首尾圆点贴边
            Canvas(Modifier.size(TpSpace.page, TpMeasure.tight)) {
                // With a canvas 20 wide and a radius of 2, the centres fall at 2, 10 and 18.
                val radius = TpMeasure.strongOutline.toPx()
                for (i in 0 until 3) {
                    drawCircle(
                        color = Tp.ink,
                        radius = radius,
                        center = Offset(i * (size.width - 2f * radius) / 2f + radius, size.height / 2f)
                    )
                }
            }
        }
    }
}

// Row of thumbnails for the entries of a group; tapping one selects it.
@Composable
private fun Switcher(
    group: PhotoGroup,
    current: DiaryEntry,
    onSelect: (DiaryEntry) -> Unit,
) {
    // Thumbnails and the caption share one row; each thumbnail is DiaryPhoto loaded by the entry's
    // id.
    Row(
        modifier = Modifier.padding(bottom = TpMeasure.inset),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        group.entries.forEach { item ->
            val selected = item.id == current.id
            // Each thumbnail fades over 200 ms, to full opacity when picked and 0.55 otherwise;
            // the state is tied to its place in the forEach.
            val alpha by animateFloatAsState(
                targetValue = if (selected) 1f else 0.55f,
                animationSpec = tween(200),
                label = "switch",
            )
            // The border is always drawn, only transparent when not picked, so picking a thumbnail
            // does not change its size.
            DiaryPhoto(
                item.id,
                Modifier
                    .size(TpMeasure.size46)
                    .graphicsLayer { this.alpha = alpha }
                    .clip(RoundedCornerShape(TpSpace.compact))
                    .border(
                        TpMeasure.strongOutline,
                        if (selected) Tp.brand else Color.Transparent,
                        RoundedCornerShape(TpSpace.compact),
                    )
                    .clickable(role = Role.Button, onClick = { onSelect(item) })
                    .semantics { contentDescription = "${DayText.time(item.createdAt)} 拍的那张" },
            )
        }
        // The caption shows the time of the entry currently shown, followed by a fixed second
        // line.
        BasicText(
            text = DayText.time(current.createdAt) + " 拍的\n同一场景，10 分钟内",
            modifier = Modifier.padding(start = TpSpace.tiny),
            style = TextStyle(
                color = Tp.soft,
                fontSize = TpFontSize.size12,
                lineHeight = TpFontSize.size17,
            ),
        )
    }
}

/**
 * A hero entry gets a static pill with no click action. Any other entry gets a bordered button
 * whose prefix changes when needsPoster is true, that is, when pinning will also complete the
 * entry.
 */
@Composable
private fun HeroControl(
    isHero: Boolean,
    title: String,
    needsPoster: Boolean,
    modifier: Modifier,
    onPin: () -> Unit,
) {
    val style = TextStyle(
        color = Tp.ink,
        fontSize = TpFontSize.size12_5,
        fontWeight = FontWeight.Bold,
    )
    if (isHero) {
        BasicText(
            text = "⭐ $title",
            modifier = modifier
                .heightIn(min = TpSpace.touch)
                .testTag("isHero")
                .background(Tp.mine, CircleShape)
                .padding(horizontal = TpSpace.compact, vertical = TpMeasure.progress),
            style = style,
        )
    } else {
        BasicText(
            text = (if (needsPoster) "⭐ 完成并设为" else "⭐ 设为") + title,
            modifier = modifier
                .heightIn(min = TpSpace.touch)
                .clip(CircleShape)
                .background(Tp.card)
                .border(TpMeasure.outline, Tp.line, CircleShape)
                .clickable(role = Role.Button, onClick = onPin)
                .padding(horizontal = TpSpace.compact, vertical = TpMeasure.progress),
            style = style,
        )
    }
}

@Composable
private fun PhotoFrame(
    entry: DiaryEntry,
    bitmap: ImageBitmap?,
    lifted: Boolean,
    shownStickers: Int,
    pinState: (Sticker) -> StickerPinState,
    onTap: (Sticker) -> Unit,
) {
    // Without a bitmap the frame uses a 4:3 placeholder ratio. A 3000×2000 photo gives 1.5, so the
    // frame height is its width divided by 1.5, up to the size420 cap.
    val imageRatio = if (bitmap != null) bitmap.width.toFloat() / bitmap.height else 4f / 3f
    // Once lifted, the black overlay's alpha animates from 0 to 0.38 over 600 ms, darkening the
    // photo behind the pins.
    val dim by animateFloatAsState(
        targetValue = if (lifted) 0.38f else 0f,
        animationSpec = tween(600, easing = EaseOut),
        label = "dim",
    )
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
        BoxWithConstraints(
            Modifier
                .testTag("photoFrame")
                .heightIn(max = TpMeasure.size420)
                .aspectRatio(imageRatio)
                .clip(RoundedCornerShape(TpMeasure.cardLarge))
                .background(Color.Black),
        ) {
            // The image, dimming overlay and pins are drawn only after the bitmap has loaded;
            // before that, the frame is a plain black box.
            if (bitmap != null) {
                Image(
                    bitmap,
                    null,
                    Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
                Box(
                    Modifier
                        .fillMaxSize()
                        .graphicsLayer { alpha = dim }
                        .background(Color.Black),
                )
                // Keyed by entry so the pins start afresh for a different entry.
                key(entry.id) {
                    // The frame size is passed as plain dp numbers read from BoxWithConstraints,
                    // not as pixels.
                    StickerPins(
                        entry.stickers,
                        bitmap,
                        Size(maxWidth.value, maxHeight.value),
                        shownStickers,
                        pinState,
                        onTap,
                    )
                }
            }
        }
    }
}

// Card listing the words found in a photo; tapping a row calls onTap with that word.
@Composable
private fun WordList(words: List<GroupWord>, onTap: (GroupWord) -> Unit) {
  // The archive is read here to get each word's status and photo count, which the GroupWord itself
  // doesn't supply.
  val archive = LocalAppServices.current.archive
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .card()
      .padding(horizontal = TpMeasure.inset, vertical = TpMeasure.strongOutline),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // With no words, only the placeholder text is shown, and the loop below draws nothing.
    if (words.isEmpty()) {
      BasicText(
        "这张照片没认出东西",
        modifier = Modifier.padding(horizontal = TpSpace.tiny, vertical = TpSpace.compact),
        style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size13),
      )
    }
    // A dashed divider goes above every row except the first, so n words get n − 1 dividers.
    words.forEachIndexed { index, word ->
      if (index > 0) {
        Box(
          modifier = Modifier.padding(horizontal = TpSpace.tiny),
          contentAlignment = Alignment.TopStart,
        ) {
          DashedDivider()
        }
      }
      val info = archive.words[word.key]
      // A word is treated as not mastered when the archive has no record for its key.
      val mastered = info?.status == WordStatus.MASTERED
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .clip(RoundedCornerShape(TpSpace.small))
          .clickable(role = Role.Button) { onTap(word) }
          .testTag("photoWord-${word.key}")
          .semantics {
            contentDescription = word.sticker.en
          }
          .padding(horizontal = TpSpace.tiny, vertical = TpSpace.small),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // A mastered word's English text is dimmed to the soft colour.
        BasicText(
          word.sticker.en,
          style = TpType.english(TpFontSize.size14).copy(
            color = if (mastered) Tp.soft else Tp.ink,
          ),
        )
        BasicText(
          word.sticker.zh,
          modifier = Modifier.weight(1f),
          style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size12_5),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // The link badge appears only when the word is in more than one photo.
        if (info != null && info.photoCount > 1) {
          WordBadge("在 ${info.photoCount} 张照片里", BadgeStyle.LINK)
        }
        when {
          // Mastered takes precedence, so a word that is both mastered and new shows only the
          // mastered badge; a word that is neither shows no status badge.
          mastered -> WordBadge("认识", BadgeStyle.OK)
          word.isNew -> WordBadge("新词", BadgeStyle.NEW)
        }
        GoChevron()
      }
    }
  }
}

// Bottom action buttons; large font scales stack them in a column instead of a row.
@Composable
private fun Actions(entry: DiaryEntry, onPoster: () -> Unit, onCoach: () -> Unit) {
    val modifier = Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .padding(TpSpace.page)
    // At a font scale of 1.5 or more, the buttons stack full width. Below that, they share the row
    // in equal halves. In both cases the first button calls onCoach and the second, marked
    // secondary, calls onPoster.
    if (LocalDensity.current.fontScale >= 1.5f) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            TpButton("\u7528\u82f1\u8bed\u8bf4\u8bf4\u5b83", onCoach)
            TpButton("\u770b\u6d77\u62a5", onPoster, secondary = true)
        }
    } else {
        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TpButton("\u7528\u82f1\u8bed\u8bf4\u8bf4\u5b83", onCoach, Modifier.weight(1f))
            TpButton("\u770b\u6d77\u62a5", onPoster, Modifier.weight(1f), secondary = true)
        }
    }
}

// Overflow menu overlay; a full-screen scrim dismisses it when tapped.
@Composable
private fun MoreMenu(
    open: Boolean,
    onDismiss: () -> Unit,
    hero: @Composable () -> Unit,
    onDelete: () -> Unit,
) {
    // The scrim is composed before the menu, so the menu sits above it. It appears and disappears
    // at once, has no ripple and carries a click label for accessibility.
    if (open) {
        Box(Modifier.fillMaxSize().clickable(interactionSource = null, indication = null, onClickLabel = "\u5173\u95ed", onClick = onDismiss))
    }
    // TransformOrigin(1f, 0f) grows the menu from its top-right corner, under the more button. It
    // enters from 0.6 scale with Motion.pop and a fade, and exits to 0.8 scale with a 150 ms fade.
    AnimatedVisibility(
        visible = open,
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(top = TpMeasure.compactControl, end = TpSpace.regular),
        enter = scaleIn(animationSpec = Motion.pop(), initialScale = 0.6f, transformOrigin = TransformOrigin(1f, 0f)) + fadeIn(),
        exit = scaleOut(targetScale = 0.8f, transformOrigin = TransformOrigin(1f, 0f)) + fadeOut(tween(150)),
    ) {
        MoreMenuContent(hero, onDelete)
    }
}

/**
 * The menu is a fixed-width column aligned to the right. The shadow is applied before clip so that
 * it falls outside the clipped shape. The caller's items come first, followed by the delete row.
 */
@Composable
private fun androidx.compose.animation.AnimatedVisibilityScope.MoreMenuContent(
    items: @Composable () -> Unit,
    onDelete: () -> Unit,
) {
    val menuShape = RoundedCornerShape(TpSpace.regular)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopEnd) {
        Column(
            Modifier
                .width(TpMeasure.size250)
                .dropShadow(
                    menuShape,
                    Shadow(
                        TpMeasure.thumbnailSmall,
                        Color.Black.copy(alpha = .18f),
                        offset = DpOffset(TpMeasure.zero, TpSpace.small),
                    ),
                )
                .clip(menuShape)
                .background(Tp.paper)
                .padding(TpSpace.small),
        ) {
            items()
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = TpSpace.touch)
                    .clip(menuShape)
                    .clickable(role = Role.Button, onClick = onDelete)
                    .padding(horizontal = TpSpace.small),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                BasicText(
                    "删除这张照片",
                    Modifier.weight(1f),
                    TextStyle(color = Destructive, fontSize = TpFontSize.size17),
                )
                // The trash icon uses the same Destructive colour as the delete label next to it.
                TrashIcon(Destructive)
            }
        }
    }
}

/** Trash can outline: lid line, handle line and a stroked rounded body, all relative to the canvas size. */
@Composable
private fun TrashIcon(color: Color) {
    // The lid runs across 8% to 92% of the width at 20% of the height, and the handle across 36%
    // to 64% at 7%. The body spans 18% to 82% of the width and 20% to 94% of the height, with a
    // corner radius of 10% of the width.
    Canvas(modifier = Modifier.size(TpMeasure.cardSmall, TpSpace.page)) {
        val w = size.width
        val h = size.height
        val sw = TpMeasure.size1_6.toPx()
        val stroke = Stroke(width = sw)
        drawLine(
            color,
            Offset(w * 0.08f, h * 0.20f),
            Offset(w * 0.92f, h * 0.20f),
            sw,
            StrokeCap.Round
        )
        drawLine(
            color,
            Offset(w * 0.36f, h * 0.07f),
            Offset(w * 0.64f, h * 0.07f),
            sw,
            StrokeCap.Round
        )
        drawRoundRect(
            color,
            topLeft = Offset(w * 0.18f, h * 0.20f),
            size = Size(w * 0.64f, h * 0.74f),
            cornerRadius = CornerRadius(w * 0.10f),
            style = stroke
        )
    }
}

/** Delete confirmation: a fading scrim that dismisses on tap, and a sheet that slides in from the bottom. */
@Composable
private fun DeleteSheet(
    open: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    // The scrim and the sheet use separate AnimatedVisibility blocks. The scrim fades over 200 ms,
    // while the sheet slides in from its full height over 300 ms and slides out over 250 ms.
    AnimatedVisibility(open, enter = fadeIn(tween(200)), exit = fadeOut(tween(200))) {
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f))
                .clickable(interactionSource = null, indication = null, onClick = onDismiss, onClickLabel = "关闭")
        )
    }
    AnimatedVisibility(
        open,
        modifier = Modifier.fillMaxSize(),
        enter = slideInVertically(tween(300, easing = EaseOut)) { it },
        exit = slideOutVertically(tween(250)) { it }
    ) {
        // The named arguments select the AnimatedVisibilityScope overload below, which draws the
        // sheet contents.
        DeleteSheet(onDelete = onConfirm, onCancel = onDismiss)
    }
}

@Composable
private fun AnimatedVisibilityScope.DeleteSheet(
    onDelete: () -> Unit,
    onCancel: () -> Unit,
) {
    androidx.compose.foundation.layout.Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(start = TpSpace.small, end = TpSpace.small, bottom = TpSpace.small)
                .pointerInput(Unit) {
                    // The empty tap detector takes taps that land on the sheet outside its
                    // buttons, so such a tap does not dismiss the sheet through the scrim below.
                    detectTapGestures { }
                },
            verticalArrangement = Arrangement.spacedBy(TpSpace.small),
        ) {
            // The upper card holds the message and the delete button, separated by a thin line.
            // Cancel sits in its own white card underneath.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TpSpace.regular))
                    .background(SheetBackground),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = TpSpace.regular, vertical = TpSpace.regular),
                    verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    BasicText(
                        text = "删除这张照片？",
                        style = TextStyle(
                            color = SheetSecondary,
                            fontSize = TpFontSize.size13,
                            fontWeight = FontWeight.SemiBold,
                        ),
                    )
                    BasicText(
                        text = "照片、贴纸和海报都会删掉，不能恢复",
                        style = TextStyle(
                            color = SheetSecondary,
                            fontSize = TpFontSize.size13,
                            textAlign = TextAlign.Center,
                        ),
                    )
                }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(TpMeasure.size0_5)
                        .background(Tp.line),
                )
                SheetButton(
                    "删除",
                    TextStyle(
                        color = Destructive,
                        fontSize = TpFontSize.size20,
                    ),
                    onDelete,
                )
            }
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(TpSpace.regular))
                    .background(Color.White),
                contentAlignment = Alignment.TopStart,
            ) {
                SheetButton(
                    "取消",
                    TextStyle(
                        color = SheetAccent,
                        fontSize = TpFontSize.size20,
                        fontWeight = FontWeight.SemiBold,
                    ),
                    onCancel,
                )
            }
        }
    }
}

// Full-width, centered text button used in the sheets.
@Composable
private fun SheetButton(
  text: String,
  style: androidx.compose.ui.text.TextStyle,
  onClick: () -> Unit,
) {
  // The text is centered across the full width. Because padding comes after clickable, the padded
  // area is also part of the touch target.
  BasicText(
    text = text,
    style = style.copy(textAlign = TextAlign.Center),
    modifier = Modifier
      .fillMaxWidth()
      .clickable(role = Role.Button, onClick = onClick)
      .padding(vertical = TpSpace.regular),
  )
}
