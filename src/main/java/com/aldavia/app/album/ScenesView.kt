/*
 * Renders the album's scene collection: a stats row, a section header, then a two-column grid of
 * scene tiles that pop in one after another. ScenesView reads scenes, locked scenes and words from
 * the archive service. It orders summarized scenes first, then locked ones, then OTHER last. For
 * each slot it picks SceneCard or LockedSceneCard depending on whether a summary exists for that
 * scene. Both delegate to SceneTile, and scenePop animates each tile from the shared appeared flag
 * and the tile's flat grid index.
 */
package com.aldavia.app.album

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.app.ArchiveNav
import com.aldavia.app.ArchiveRoute
import com.aldavia.app.RootTab
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.app.archive.SectionHeader
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShadow
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.PhotoScene
import com.aldavia.domain.SceneSummary
import com.aldavia.domain.WordStatus
import kotlinx.coroutines.delay

/** 归档收藏夹：统计条 + 场景集卡片网格。 */
@Composable
fun ScenesView(nav: ArchiveNav) {
    // Read during composition; every count and tile below is derived from these three values.
    val archive = LocalAppServices.current.archive
    val scenes = archive.scenes
    val locked = archive.lockedScenes
    // 进场交错入场（每卡 +70ms）
    var appeared by rememberSaveable { mutableStateOf(false) }
    // Runs once after the first composition and flips appeared, which starts every scenePop
    // effect. Because rememberSaveable restores true after recreation, restored tiles start at
    // full size with no animation.
    LaunchedEffect(Unit) { appeared = true }
    Column(
        Modifier.fillMaxSize().background(Tp.bg).verticalScroll(rememberScrollState())
            .padding(start = TpSpace.page, top = TpSpace.compact, end = TpSpace.page, bottom = TpSpace.page),
    ) {
        // 统计条
        val stats = listOf(
            (PhotoScene.fixed.size - locked.size) to "个场景",
            archive.words.size to "个词",
            archive.words.values.count { it.status == WordStatus.MASTERED } to "个已掌握",
        )
        // Unlocked count is fixed scenes minus locked, e.g. 8 fixed and 3 locked gives 5; the
        // mastered count covers only words whose status is MASTERED.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            stats.forEach { (n, label) ->
                Column(
                    Modifier.weight(1f).background(Tp.card, TpShape.cardSmall).padding(12.dp),
                ) {
                    BasicText(n.toString(), style = TpType.english(20.sp).copy(color = Tp.ink))
                    BasicText(label, style = TpText.caption)
                }
            }
        }
        // 场景区头
        SectionHeader(
            "已解锁 ${PhotoScene.fixed.size - locked.size} / ${PhotoScene.fixed.size} 个场景",
            "按最近拍摄",
        )
        // Summarized scenes keep the order of archive.scenes, with OTHER filtered out. Locked
        // scenes follow, and OTHER is always appended once at the end.
        val all = scenes.map { it.scene }.filter { it != PhotoScene.OTHER } + locked + PhotoScene.OTHER
        // Pairs scenes into rows. rowIdx * 2 + i is the flat position, so the second card of the
        // third row gets index 5.
        all.chunked(2).forEachIndexed { rowIdx, rowScenes ->
            Row(
                Modifier.fillMaxWidth().padding(bottom = TpMeasure.inset),
                horizontalArrangement = Arrangement.spacedBy(TpMeasure.inset),
                verticalAlignment = Alignment.Top,
            ) {
                rowScenes.forEachIndexed { i, sc ->
                    Box(Modifier.weight(1f).scenePop(appeared, rowIdx * 2 + i)) {
                        // A missing summary is what marks a tile as locked; only tiles with a
                        // summary get a click that pushes the Scene route.
                        val summary = scenes.firstOrNull { it.scene == sc }
                        if (summary == null) LockedSceneCard(sc)
                        else SceneCard(summary) { nav.push(RootTab.ALBUM, ArchiveRoute.Scene(sc)) }
                    }
                }
                // An odd count leaves one card in the last row; the weighted spacer keeps that
                // card at half width instead of stretching.
                if (rowScenes.size == 1) Spacer(Modifier.weight(1f)) // 单卡行补半宽占位
            }
        }
        // Hairline spacer tagged album-end that marks the bottom of the scrolled content.
        Spacer(Modifier.fillMaxWidth().height(TpSpace.hairline).testTag("album-end"))
    }
}

@Composable
private fun SceneCard(summary: SceneSummary, onClick: () -> Unit) =
    SceneTile(summary.scene, summary, onClick)

/**
 * Passing no click handler means SceneTile adds no clickable modifier for locked tiles.
 */
@Composable
private fun LockedSceneCard(scene: PhotoScene) = SceneTile(scene, null, null)

/**
 * 场景集卡片：未解锁 = 默认封面叠薄雾 + 说明文；
 * 已解锁 = 最近 3 条日记缩略图叠放（点击进入场景路由）。
 */
@Composable
private fun SceneTile(scene: PhotoScene, summary: SceneSummary?, onClick: (() -> Unit)?) {
    // Up to three entries, newest first; empty when there is no summary.
    val recent = summary?.entries?.sortedByDescending { it.createdAt }?.take(3).orEmpty()
    // The shadow is drawn before the clip so it stays outside the card. clickable comes after the
    // clip so its indication follows the card shape. Padding is applied last, so the whole card
    // stays tappable while content is inset. The testTag gives OTHER priority, even when it has a
    // summary.
    val mod = Modifier.fillMaxWidth()
        .dropShadow(TpShape.card, TpShadow.card)
        .background(Tp.card, TpShape.card)
        .clip(TpShape.card)
        .let { if (onClick != null) it.clickable(role = Role.Button, onClick = onClick) else it }
        .testTag(if (scene == PhotoScene.OTHER) "otherScene" else if (summary == null) "lockedScene" else "sceneCard")
        .semantics(mergeDescendants = true) {
            // mergeDescendants gives the whole card one description: a hint for locked tiles, or
            // the photo count for unlocked ones.
            contentDescription = if (summary == null)
                "${scene.zh}，${if (scene == PhotoScene.OTHER) "还没有照片" else "拍一张就解锁"}"
            else "${scene.zh}，${summary.entries.size} 张"
        }
        .padding(12.dp)
    Column(mod) {
        // 缩略图错位叠放，每张带旋转角
        BoxWithConstraints(Modifier.fillMaxWidth().height(112.dp)) {
            // Locked tiles show as many pieces as sceneCovers returns; unlocked tiles show 0 to 3
            // recent entries, and zero draws nothing.
            val pieces = if (summary == null) sceneCovers(scene).size else recent.size
            // One piece takes 91% of the width; several take 67% each and overlap.
            val w = maxWidth * (if (pieces == 1) 0.91f else 0.67f)
            repeat(pieces) { i ->
                val rot = if (pieces == 1) -4f else listOf(-9f, 2f, 9f)[i]
                // Pieces are spread evenly across the slack. For maxWidth 160dp, w is 107.2dp, and
                // three pieces get x = 0, 26.4 and 52.8dp. A single piece is centered, which also
                // avoids dividing by zero.
                val x = if (pieces == 1) (maxWidth - w) / 2 else (maxWidth - w) * i / (pieces - 1)
                // The middle piece sits 6dp higher than the others.
                val top = if (i == 1) 3.dp else 9.dp
                // The rotation turns shadow, frame and photo together. The 3dp padding before the
                // clip leaves a card-colored border around the image.
                Box(
                    Modifier.offset(x, top).width(w).height(94.dp)
                        .graphicsLayer { rotationZ = rot }
                        .dropShadow(TpShape.cardSmall, TpShadow.card)
                        .background(Tp.card, TpShape.cardSmall)
                        .padding(3.dp)
                        .clip(RoundedCornerShape(10.dp)),
                ) {
                    // Locked tiles show default cover i; unlocked tiles show the photo for the
                    // recent entry's id.
                    if (summary == null) DefaultScenePhoto(scene, i, Modifier.fillMaxSize())
                    else DiaryPhoto(recent[i].id, Modifier.fillMaxSize())
                    // A 23% white overlay fades locked covers.
                    if (summary == null) {
                        // 未解锁薄雾盖层
                        Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.23f)))
                    }
                }
            }
        }
        // FlowRow lets the English name wrap below the Chinese name when the tile is narrow.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            BasicText(scene.zh, style = TpText.body.copy(fontSize = 19.sp, fontWeight = FontWeight.ExtraBold))
            BasicText(scene.en, Modifier.padding(top = 3.dp), TpType.serif(15.sp).copy(color = Tp.soft))
        }
        if (summary == null) {
            BasicText(
                if (scene == PhotoScene.OTHER) "还没有照片" else "拍一张就解锁",
                Modifier.padding(top = 4.dp), TpText.caption,
            )
        } else {
            // "{张} 张 · {词} 个词"，词数用品牌色加粗
            BasicText(buildAnnotatedString {
                append("${summary.entries.size} 张 · ")
                // Only the word count gets the brand color and bold weight; the surrounding text
                // keeps the caption style.
                withStyle(TextStyle(color = Tp.brand, fontWeight = FontWeight.Bold).toSpanStyle()) {
                    append("${summary.words.size}")
                }
                append(" 个词")
            }, Modifier.padding(top = 4.dp), TpText.caption)
        }
    }
}

/** 交错入场：delay = index×70ms，动画 pop。 */
@Composable
fun Modifier.scenePop(appeared: Boolean, index: Int): Modifier {
    // The initial value is read only once. If appeared is already true here, the tile starts at
    // full size and never animates.
    val pop = remember { Animatable(if (appeared) 1f else 0f) }
    // Keyed on appeared, so the effect runs again when the flag flips from false to true.
    LaunchedEffect(appeared) {
        if (appeared && pop.value < 1f) {
            // The stagger is index × 70ms, so index 5 waits 350ms before animating.
            delay(index * 70L)
            pop.animateTo(1f, Motion.pop())
        }
    }
    return graphicsLayer {
        // Alpha is clamped to 0..1, while scale is not. Any overshoot past 1 therefore shows only
        // as scale.
        alpha = pop.value.coerceIn(0f, 1f)
        // Scale goes from 0.6 at pop 0 to 1.0 at pop 1.
        val s = 0.6f + 0.4f * pop.value
        scaleX = s
        scaleY = s
    }
}
