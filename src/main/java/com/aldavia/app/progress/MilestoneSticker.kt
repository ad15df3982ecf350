/*
 * Draws one circular milestone badge whose colour pair and icon come from a kind parsed out of the
 * milestone id. Earned badges get a filled, shadowed, tilted disc and a small top dot. Unearned
 * badges get an untilted dashed outline and a faded icon. When celebrating with the motion flag
 * on, a progress value animates from 0 to 1 and drives both tilt and scale.
 */
package com.aldavia.app.progress

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.aldavia.app.archive.dashedBorder
import com.aldavia.app.speaking.rememberRecordingMotion
import com.aldavia.designsystem.Motion
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpShadow

/**
 * Throws for any id that milestoneKind does not recognise, so callers must pass only known
 * milestone ids.
 */
@Composable
fun MilestoneSticker(
    id: String,
    name: String,
    earned: Boolean,
    index: Int = 0,
    size: Dp = 64.dp,
    celebration: Boolean = false,
) {
    val kind = milestoneKind(id)
    // Every kind maps to a pair. The strong colour tints the earned icon, and the soft colour
    // fills the earned disc.
    val (bg, soft) = when (kind) {
        MilestoneKind.PHOTO, MilestoneKind.SPOKEN -> Tp.brand to Tp.brandSoft
        MilestoneKind.TALK, MilestoneKind.SCENE -> Tp.orange to Tp.orangeSoft
        MilestoneKind.STAR, MilestoneKind.STREAK -> Tp.gold to Tp.goldSoft
        MilestoneKind.WORDS, MilestoneKind.SCORE -> Tp.ok to Tp.okSoft
    }
    val iconName = when (kind) {
        MilestoneKind.PHOTO -> TpIcons.camera
        MilestoneKind.SPOKEN -> TpIcons.mic
        MilestoneKind.TALK -> TpIcons.chat
        MilestoneKind.SCENE -> TpIcons.map
        MilestoneKind.STAR -> TpIcons.star
        MilestoneKind.STREAK -> TpIcons.flame
        MilestoneKind.WORDS -> TpIcons.book
        MilestoneKind.SCORE -> TpIcons.audio
    }

    val motion = rememberRecordingMotion()
    // Keyed on id only, so a new id restarts at 0 for a celebration and at 1 otherwise. Because
    // celebration is not a key, toggling it for the same id keeps the current value.
    val progress = remember(id) { Animatable(if (celebration && motion) 0f else 1f) }
    // Pop-in animation runs only when celebrating with motion enabled
    LaunchedEffect(id, motion) {
        // If motion turns off mid-animation, the effect relaunches and snaps to 1, so the badge
        // never stays partly scaled.
        if (celebration && motion) progress.animateTo(1f, Motion.pinPop())
        else progress.snapTo(1f)
    }

    // Non-celebrating badges cycle through four tilts by position. For example, index 5 gives 5 %
    // 4 = 1, which is 3°.
    val rotation = if (celebration) -6f else listOf(-6f, 3f, -3f, 4f)[index % 4]
    Box(
        Modifier
            .padding(6.dp)
            .size(size)
            .testTag("milestone-$id")
            .semantics(mergeDescendants = false) {
                contentDescription = "$name，${if (earned) "已获得" else "未获得"}"
            }
            .graphicsLayer {
                rotationZ = when {
                    !earned -> 0f
                    // Progress 0 gives -14° and 1.15 scale, 0.5 gives -10° and 1.075, and 1
                    // settles at -6° and 1.0. That end state matches the static celebration tilt,
                    // so the pop ends without a jump.
                    celebration && motion -> -14f + progress.value * 8f
                    else -> rotation
                }
                val s = if (celebration && motion) 1.15f - progress.value * 0.15f else 1f
                scaleX = s
                scaleY = s
            }
            .then(
                if (earned) Modifier
                    .dropShadow(CircleShape, TpShadow.card)
                    .background(soft, CircleShape)
                    .border(4.dp, Tp.card, CircleShape)
                else Modifier.dashedBorder(
                    1.5.dp,
                    Tp.line,
                    size / 2,
                    4.dp,
                    3.dp,
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The icon takes 47% of the badge, about 30dp at the default 64dp. The test tag records
        // whether the animated path was taken.
        TpIcon(
            iconName,
            modifier = Modifier
                .size(size * 0.47f)
                .testTag(if (celebration && motion) "milestone-animated" else "milestone-static"),
            tint = if (earned) bg else Tp.soft.copy(alpha = 0.6f),
        )
        // Drawn after the icon, so the dot sits on top, overlapping the disc's upper edge.
        if (earned) {
            Box(
                Modifier
                    .align(Alignment.TopCenter)
                    .offset(y = 1.dp)
                    .size(7.dp)
                    .background(Tp.brand, CircleShape)
            )
        }
    }
}

/**
 * Exact ids and prefixes are checked in order and share no overlap, so order does not change the
 * result. Any other id raises an IllegalStateException.
 */
fun milestoneKind(id: String): MilestoneKind = when {
    id.startsWith("photo-") -> MilestoneKind.PHOTO
    id == "spoken-1" -> MilestoneKind.SPOKEN
    id.startsWith("coach-") -> MilestoneKind.TALK
    id.startsWith("talk-") -> MilestoneKind.TALK
    id.startsWith("scene-") || id == "full-scene" -> MilestoneKind.SCENE
    id == "three-stars" -> MilestoneKind.STAR
    id.startsWith("streak-") -> MilestoneKind.STREAK
    id.startsWith("words-") -> MilestoneKind.WORDS
    id == "score-90" || id == "week-80" -> MilestoneKind.SCORE
    else -> error("Unknown milestone: $id")
}
