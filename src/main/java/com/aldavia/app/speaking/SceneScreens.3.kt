package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import com.aldavia.app.AppServices
import com.aldavia.designsystem.CardVariant
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.domain.ProgressData
import com.aldavia.domain.SceneDialog
import com.aldavia.domain.SceneRules
import com.aldavia.domain.SpeakingCatalog
import com.aldavia.domain.SpeakingCategory
import com.aldavia.domain.SpeakingScene
import kotlinx.coroutines.CoroutineScope

// Fills the speaking home list: header, coach and sam cards, categories and scenes.
private fun LazyListScope.speakingHomeItems(
    model: SpeakingModel,
    catalog: SpeakingCatalog?,
    selectedCategory: String,
    createdAt: List<Pair<SpeakingScene, SceneDialog>>,
    data: ProgressData,
    services: AppServices,
    scope: CoroutineScope,
    onOpenCoach: (String, String) -> Unit,
    onStartSam: () -> Unit,
    onOpenHistory: () -> Unit,
    onOpenDialog: (SceneDialog) -> Unit,
    onOpenScene: (SpeakingScene) -> Unit,
) {
    // FlowRow lets the header wrap onto a second line on narrow screens instead of clipping.
    item {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(TpMeasure.tight),
        ) { speakingHomeHeader(data, services) }
    }
    // Shown above everything else, while the coach and sam cards still render below it.
    if (model.offline) {
        item {
            SceneCard(Tp.blueSoft) {
                SpeakText("网络不太好，口语练习需要联网", 14, Tp.blue)
                // remember keeps one retry lambda per scope and model instead of building a new
                // one on each recomposition.
                ActionText("重试", remember(scope, model) { retryScene(scope, model) })
            }
        }
    }
    item { CoachHomeCard(model, onOpenCoach) }
    item { SamCard(model, onStartSam, onOpenHistory) }
    item {
        FlowRow(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalArrangement = Arrangement.spacedBy(TpSpace.tiny),
        ) {
            SpeakText("场景对话", 22)
            // With no sessions, this line invites a first session instead of showing a count of
            // zero.
            SpeakText(
                if (model.data.sessions.isEmpty()) "从一个简单的开始" else "本周练了 ${model.weeklySessions()} 段",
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
                // "all" exists only in this row, not in the catalog. Its id is the value that the
                // checks on selectedCategory below compare against.
                listOf(SpeakingCategory("all", "全部")).plus(catalog.categories).forEach { category ->
                    val unread = SceneRules.unseenCategoryDialogs(
                        catalog,
                        category.id,
                        model.today,
                        model.opened + model.data.seenCategoryDialogs,
                    ).isNotEmpty()
                    Box(
                        modifier = Modifier
                            .background(if (selectedCategory == category.id) Tp.ink else Tp.card, CircleShape)
                            .testTag("scene-category-${category.id}")
                            .clickable(
                                role = Role.Button,
                                onClick = remember(scope, model, category) { selectAllCategory(scope, model, category) },
                            ),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        SpeakText(
                            category.name,
                            15,
                            if (selectedCategory == category.id) Color.White else Tp.ink,
                            Modifier.padding(horizontal = TpSpace.regular, vertical = TpSpace.regular),
                        )
                        // The dot sits at the top end over the label's padding, not beside the
                        // text.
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
        // The newcomer card appears only before any session exists. It is skipped when the catalog
        // has no newcomer dialog.
        if (model.data.sessions.isEmpty()) {
            SceneRules.newcomer(catalog)?.let { dialog ->
                item {
                    TpCard(variant = CardVariant.Large, color = Tp.brandSoft) {
                        // first() throws if the newcomer dialog belongs to no scene, so
                        // SceneRules.newcomer must return a dialog taken from catalog.scenes.
                        val scene = catalog.scenes.first { dialog in it.dialogs }
                        SpeakText("新手推荐：${scene.name} · ${dialog.name}", 18)
                        ActionText("去练 ›", remember(onOpenDialog, dialog) { openNewcomerDialog(onOpenDialog, dialog) })
                    }
                }
            }
        }
        // Shown only under "all". An empty createdAt list adds no item, which avoids a lone
        // heading.
        if (selectedCategory == "all" && createdAt.isNotEmpty()) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(TpMeasure.inset)) {
                    SpeakText("本周上新", 19)
                    Row(
                        Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
                        verticalAlignment = Alignment.Top,
                    ) {
                        createdAt.forEach { (scene, dialog) ->
                            Column(
                                Modifier
                                    .width(TpMeasure.freshCard)
                                    .background(Tp.card, RoundedCornerShape(TpSpace.page))
                                    .clickable(
                                        role = Role.Button,
                                        onClick = remember(onOpenDialog, dialog) { openSceneDialog(onOpenDialog, dialog) },
                                    )
                                    .padding(TpMeasure.cardSmall),
                                verticalArrangement = Arrangement.spacedBy(TpSpace.small),
                                horizontalAlignment = Alignment.Start,
                            ) {
                                // Scenes without a bundled cover fall back to the partner avatar,
                                // so every card keeps a visual.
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
                                // Throws if a scene's category id is missing from
                                // catalog.categories.
                                catalog.categories.first { it.id == scene.category }.let { cat ->
                                    SpeakText("${cat.name} · ${scene.name}", 13, Tp.soft)
                                }
                            }
                        }
                    }
                }
            }
        }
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
                                BasicText(
                                    "全部 ${categoryScenes.size} ›",
                                    Modifier
                                        .heightIn(min = TpSpace.touch)
                                        .clickable(
                                            role = Role.Button,
                                            onClick = remember(scope, model, category) { selectCategory(scope, model, category) },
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
                                        SceneTile(scene, model, remember(onOpenScene, scene) { selectScene(onOpenScene, scene) })
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            // A selected id that matches no scene, including an unknown id, ends in the
            // placeholder below.
            val categoryScenes = catalog.scenes.filter { it.category == selectedCategory }
            // items() with an empty list adds nothing, so this text is the only content for the
            // category.
            if (categoryScenes.isEmpty()) {
                item { SpeakText("这个分类的场景即将开放", 16, Tp.soft) }
            }
            // Two tiles per row. For example, 5 scenes give 3 rows, and the last row holds a
            // single tile.
            items(categoryScenes.chunked(2)) { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(TpMeasure.tight)) {
                    pair.forEach { scene ->
                        Box(Modifier.weight(1f)) { SceneTile(scene, model, selectScene(onOpenScene, scene)) }
                    }
                    // A lone last tile would take the full row width through weight(1f), so this
                    // empty half keeps it the same width as the tiles in full rows.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    } else if (!model.offline) {
        // Reached only while online with no catalog. When offline, the retry card above already
        // explains the empty list.
        item { SpeakText(if (model.catalogAbsent) "这个分类的场景即将开放" else "正在加载场景…", 16, Tp.soft) }
    }
    // Zero height, so its only visible effect comes from any spacing the list puts between items,
    // which then also follows the last real card.
    item { Spacer(Modifier.height(0.dp)) }
}
