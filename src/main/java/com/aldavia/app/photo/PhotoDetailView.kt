package com.aldavia.app.photo

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.LocalAppServices
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.SectionHeader
import com.aldavia.app.speaking.SpeakingDialog
import com.aldavia.app.telemetry.TelemetryScreen
import com.aldavia.designsystem.StickerPinState
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.PhotoScene
import com.aldavia.domain.WordKey
import com.aldavia.domain.WordStatus
import com.aldavia.domain.displayName
import kotlinx.coroutines.delay
import java.util.UUID

private val Destructive = Tp.bad
private val SheetBackground = Tp.paper
private val SheetSecondary = Tp.soft
private val SheetAccent = Tp.ink

@Composable
fun PhotoDetailView(
    entryId: UUID,
    onBack: () -> Unit,
    onOpen: (ArchiveRoute) -> Unit,
    onOpenOrBack: (ArchiveRoute) -> Unit,
) {
    val services = LocalAppServices.current
    val scope = rememberCoroutineScope()
    // Id of the entry picked in the Switcher of a merged group; null shows entryId.
    val switchIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var switchId by switchIdState
    // The picked id is kept as a String so the default saver can keep it across recreation. It
    // only ever comes from a UUID's toString(), so parsing it back round-trips.
    val id = switchId?.let(UUID::fromString) ?: entryId
    val archive = services.archive
    val group = archive.group(id)
    val entry = group?.entries?.firstOrNull { it.id == id }

    var photo by remember { mutableStateOf<ImageBitmap?>(null) }
    var shown by remember { mutableIntStateOf(0) }
    var lifted by remember { mutableStateOf(false) }
    var menuOpen by remember { mutableStateOf(false) }
    var delOpen by remember { mutableStateOf(false) }
    var sceneSheetOpen by remember { mutableStateOf(false) }

    TelemetryScreen("result", services.telemetry)

    LifecycleStartEffect(Unit) {
        onStopOrDispose { services.telemetry?.event("entry_closed") }
    }

    // Return before the effects below so they never run with a null group or entry.
    // LaunchedEffect(Unit) calls onBack once for as long as this branch stays in the composition,
    // and the plain background fills the frame until navigation happens.
    if (group == null || entry == null) {
        LaunchedEffect(Unit) { onBack() }
        Box(Modifier.fillMaxSize().background(Tp.bg))
        return
    }

    // Loads the photo, lifts the frame, then reveals the stickers one by one.
    LaunchedEffect(entry.id) {
        shown = 0
        lifted = false
        // The cached bitmap is tried first, and the full load runs only when the cache gives null.
        photo = services.photos.cached(entry.id, 1600)?.asImageBitmap()
        if (photo == null) photo = services.photos.image(entry.id, 1600)?.asImageBitmap()
        // Timings are measured after the photo is set. The frame lifts at 200 ms and stickers then
        // appear every 120 ms. With 3 stickers, shown becomes 1, 2 and 3 at 450, 570 and 690 ms.
        // With no stickers, shown stays 0.
        delay(200)
        lifted = true
        delay(250)
        for (i in 0 until entry.stickers.size) {
            shown = i + 1
            delay(120)
        }
    }

    // The label compares the entry's date with today's date in Beijing, not on the device clock.
    val heroScene = if (DayText.date(entry.createdAt) == services.beijingToday) "今日主角" else "这天的主角"
    // These are recomputed only when the archive or group reference changes, not on every
    // recomposition.
    val words = remember(archive, group) { archive.words(group) }
    val duplicates = remember(archive, group) { archive.duplicates(group) }
    val hero = remember(archive, entry) { archive.isHero(entry) }

    // Back is intercepted only while a menu or sheet is open. It closes all of them at once, and
    // otherwise falls through to normal navigation.
    val s1 = menuOpen || delOpen || sceneSheetOpen
    BackHandler(s1) { menuOpen = false; delOpen = false; sceneSheetOpen = false }

    // The header splits words into new and seen. For example, 5 words with 2 new gives "新词 2 · 见过
    // 3".
    val newCount = words.count { it.isNew }

    Box(Modifier.fillMaxSize().background(Tp.bg)) {
        // While a sheet or menu is open, the content below is hidden from accessibility.
        val activeSheet = menuOpen || delOpen || sceneSheetOpen
        // Clearing semantics also removes the children's semantics, so screen readers reach only
        // the open menu or sheet.
        Column(
            Modifier
                .fillMaxSize()
                .then(if (activeSheet) Modifier.clearAndSetSemantics { } else Modifier),
        ) {
            Column(
                Modifier
                    .weight(1f)
                    .statusBarsPadding()
                    .verticalScroll(rememberScrollState())
                    .padding(start = TpSpace.page, end = TpSpace.page, top = TpSpace.small, bottom = TpSpace.regular),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The scene tap does nothing when the entry has no scene.
                TopBar(entry, onBack, { entry.scene?.let { onOpenOrBack(ArchiveRoute.Scene(it)) } }, { menuOpen = true })

                BasicText(
                    if (group.isMerged) "${displayName(entry)} · ${group.entries.size} 张合并" else displayName(entry),
                    Modifier.padding(bottom = TpMeasure.tight),
                    TextStyle(Tp.ink, TpFontSize.size23, FontWeight.Bold),
                )
                BasicText(
                    "${DayText.monthDay(entry.createdAt)} ${DayText.time(entry.createdAt)} · 识别到 ${entry.stickers.size} 样东西",
                    Modifier.padding(bottom = TpMeasure.inset),
                    TextStyle(Tp.soft, TpFontSize.size14),
                )

                if (group.isMerged) {
                    Switcher(group, entry) { switchId = it.id.toString() }
                }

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
                WordList(words) { onOpenOrBack(ArchiveRoute.Word(it.key)) }
            }

            Actions(entry, { openPoster(entry, onOpen, services, scope) }, { onOpen(ArchiveRoute.StudySheet(entry.id)) })
        }

        MoreMenu(
            menuOpen,
            { menuOpen = false },
            {
                // The hero label appears only for entries the archive marks as hero.
                if (hero) {
                    BasicText(heroScene, style = TpText.body)
                }
                BasicText(
                    "海报",
                    Modifier.fillMaxWidth().clickable {
                        // The menu is closed before the poster opens, so it is not still showing
                        // on return.
                        menuOpen = false
                        openPoster(entry, onOpen, services, scope)
                    },
                    TpText.body,
                )
                BasicText(
                    "改场景",
                    Modifier.fillMaxWidth().clickable {
                        menuOpen = false
                        sceneSheetOpen = true
                    },
                    TpText.body,
                )
            },
            { menuOpen = false; delOpen = true },
        )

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
                    // The fixed scenes are listed first, with OTHER always last.
                    for (sc in PhotoScene.fixed + PhotoScene.OTHER) {
                        Row(
                            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                                .clickable(role = Role.RadioButton) {
                                    // The entry is saved as a copy with the new scene. The sheet
                                    // closes and the toast names the chosen scene.
                                    update(services, scope, entry.copy(scene = sc))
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

        DeleteSheet(
            delOpen,
            { delOpen = false },
            {
                delOpen = false
                // delete receives the state holder itself, not its current value, so it acts on
                // the live selection.
                delete(group, onBack, scope, entry, switchIdState, services)
            },
        )
    }
}
