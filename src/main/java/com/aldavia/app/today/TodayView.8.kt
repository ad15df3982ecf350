package com.aldavia.app.today

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import com.aldavia.app.LocalAppServices
import com.aldavia.app.archive.DayText
import com.aldavia.app.archive.card
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType
import com.aldavia.domain.PhotoGroup
import com.aldavia.domain.displayName

@Composable
private fun PhotoCard(group: PhotoGroup, modifier: Modifier, onClick: () -> Unit) {
    val archive = LocalAppServices.current.archive
    // The group needs at least one entry, because first() throws on an empty list. The header
    // shows only this first entry.
    val e = group.entries.first()
    // Both values are recomputed only when archive or group changes, not on every recomposition.
    val words = remember(archive, group) { archive.words(group) }
    val newCount = remember(archive, group) { archive.newWordCount(group) }
    val mine = words.filter { it.isNew }
    // Prefer the new words, but fall back to all words so the line is not blank when nothing is
    // new.
    val showWords = mine.ifEmpty { words }

    // Order matters: drawBehind comes before clip so the dot drawn outside the card is not clipped
    // away, and clickable follows clip so the press area and ripple keep the rounded shape.
    Row(
        modifier
            .fillMaxWidth()
            .drawBehind {
                // Timeline dot to the left of the card, vertically centred
                val cx = -TpSpace.compact.toPx()
                val cy = size.height / 2f
                // The paper fill is drawn first so the brand ring is stroked on top of it.
                drawCircle(
                    color = Tp.paper,
                    radius = TpMeasure.progress.toPx(),
                    center = Offset(cx, cy),
                )
                drawCircle(
                    color = Tp.brand,
                    radius = TpMeasure.progress.toPx(),
                    center = Offset(cx, cy),
                    style = Stroke(width = TpMeasure.strongOutline.toPx()),
                )
            }
            .card()
            .clip(RoundedCornerShape(TpMeasure.cardSmall))
            .clickable(role = Role.Button, onClick = onClick)
            .testTag("photoCard")
            .padding(TpMeasure.inset),
        horizontalArrangement = Arrangement.spacedBy(TpSpace.compact),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Thumb(group)
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(TpMeasure.ringStroke),
            horizontalAlignment = Alignment.Start,
        ) {
            BasicText(
                buildAnnotatedString {
                    withStyle(SpanStyle(fontSize = TpFontSize.size15, fontWeight = FontWeight.Bold)) { append(e.displayName()) }
                    withStyle(SpanStyle(fontSize = TpFontSize.size12, color = Tp.soft)) { append("  " + DayText.time(e.createdAt)) }
                },
                style = TextStyle(color = Tp.ink),
            )
            // Shows at most three words on one line, e.g. cat, cup, sun, hat gives "cat · cup ·
            // sun".
            BasicText(
                showWords.take(3).joinToString(" · ") { it.sticker.en },
                style = TpType.serif(TpFontSize.size12_5).copy(color = Tp.soft),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (group.isMerged) {
                BasicText(
                    "同一场景连拍 ${group.entries.size} 张 · 已合并，单词去重",
                    style = TextStyle(color = Tp.ink, fontSize = TpFontSize.size11),
                )
            }
        }
        // The count comes from the archive, not from showWords, so it can differ from the words
        // listed.
        BasicText(
            "+$newCount 新词",
            modifier = Modifier
                .background(Tp.mine, CircleShape)
                .padding(horizontal = TpMeasure.inset, vertical = TpMeasure.ringStroke),
            style = TextStyle(
                color = Tp.ink,
                fontSize = TpFontSize.size12,
                fontWeight = FontWeight.ExtraBold,
            ),
            softWrap = false,
            maxLines = 1,
        )
    }
}
