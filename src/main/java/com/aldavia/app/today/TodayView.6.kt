package com.aldavia.app.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.DpOffset
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.displayName
import com.aldavia.domain.opensPoster

// Draws the hero card for a diary entry: a photo with a tag, and a caption row with text.
@Composable
private fun HeroCard(
    entry: DiaryEntry,
    isToday: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(TpMeasure.cardLarge)
    val modifier1 = modifier.fillMaxWidth()
    val shadow = Shadow(
        radius = TpSpace.regular,
        color = Tp.ink.copy(alpha = 0.08f),
        offset = DpOffset(TpMeasure.zero, TpMeasure.strongOutline),
    )
    // Order matters: the shadow comes before clip so it is not cut off, clip comes before
    // background so the fill takes the rounded shape, and clickable comes after clip so its ripple
    // stays inside the corners.
    val modifier2 = modifier1
        .dropShadow(shape, shadow)
        .clip(shape)
        .background(Tp.card)
        .clickable(role = Role.Button, onClick = onClick)
        .testTag("hero")
    // remember(entry) keeps the same lambda across recompositions and rebuilds it only when entry
    // changes.
    val onSemantics: SemanticsPropertyReceiver.() -> Unit = remember(entry) {
        { stateDescription = displayName(entry) }
    }
    // With mergeDescendants false, child texts stay as separate semantics nodes.
    val modifier3 = modifier2.semantics(false, onSemantics)

    Column(
        modifier = modifier3,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(
            modifier = Modifier.fillMaxWidth().height(TpMeasure.heroPhoto),
            contentAlignment = Alignment.TopStart,
        ) {
            DiaryPhoto(entry.id, Modifier.fillMaxSize(), 1600)
            // Declared after the photo so the Box draws the tag on top of it.
            HeroTag(
                "\u2b50 " + if (isToday) "\u4eca\u65e5\u4e3b\u89d2" else "\u8fd9\u5929\u7684\u4e3b\u89d2",
                Modifier.align(Alignment.TopStart),
            )
        }
        Column(
            modifier = Modifier.padding(
                start = TpSpace.regular,
                top = TpSpace.compact,
                end = TpSpace.regular,
                bottom = TpSpace.regular,
            ),
            verticalArrangement = Arrangement.spacedBy(TpSpace.small),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                val size12 = TpFontSize.size12
                val soft = Tp.soft
                val style = TextStyle(color = soft, fontSize = size12)
                // A poster takes precedence over the stage check, so allowsGeneration is read only
                // when poster is null.
                BasicText(
                    text = if (entry.poster != null) {
                        AnnotatedString(entry.stickers.size.toString() + " \u4e2a\u8bcd \u2192 1 \u6574\u53e5")
                    } else if (entry.stage.allowsGeneration) {
                        AnnotatedString("\u6d77\u62a5\u8fd8\u6ca1\u751f\u6210\u597d\uff0c\u70b9\u5f00\u518d\u8bd5\u4e00\u6b21")
                    } else {
                        AnnotatedString("\u70b9\u5f00\u7167\u7247 \u2192 \u5b8c\u6210\uff0c\u62ff\u4eca\u65e5\u6d77\u62a5")
                    },
                    modifier = Modifier.weight(1.0f),
                    style = style,
                )
                // Chosen by opensPoster, which is separate from the poster null check above.
                BasicText(
                    text = if (entry.opensPoster) "\u770b\u6d77\u62a5 \u203a" else "\u770b\u7167\u7247 \u203a",
                    style = style,
                )
            }
        }
    }
}
