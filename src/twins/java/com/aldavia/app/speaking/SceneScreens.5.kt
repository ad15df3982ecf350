/*
 * Compose pieces for the speaking screens: a protagonist picker that scrolls sideways, a numbered
 * dialog row, a divider labelled with the scene and dialog number, and a card for one conversation
 * turn. None of them keeps its own state. The picker only reports taps through onChange, so the
 * highlight moves only once the caller passes the new value back in.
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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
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
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.SceneRules
import com.aldavia.domain.SpeakingScene

// Out of the build: parts of another program (SpeakProtagonist, SpeakingDialog, TpRowSurface,
// localizeScene, bare colour names), never called here; SceneTile moved to SceneScreens.kt.
@Composable
private fun ProtagonistSelect(value: SpeakProtagonist, onChange: (SpeakProtagonist) -> Unit) {
    Column(Modifier.testTag("speakingProtagonist"), verticalArrangement = Arrangement.spacedBy(TpMeasure.tight)) {
        SpeakText("选一个主角，对白里的「你」就会变成他：", 13, color = Soft)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(TpSpace.content)) {
            // Every enum entry gets a fixed 86 dp tile. The entry equal to value is drawn on Paper
            // with Brand text, and the others on PaperSoft with Ink.
            SpeakProtagonist.entries.forEach { person ->
                Column(
                    Modifier.width(86.dp).clip(RoundedCornerShape(TpSpace.compact))
                        .background(if (person == value) Paper else PaperSoft)
                        .clickable(role = Role.Tab) { onChange(person) }.padding(TpSpace.micro),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // The content description is null because the label drawn just below already
                    // names the protagonist.
                    Image(painterResource(protagonistAvatar(person)), null, Modifier.size(64.dp))
                    SpeakText(protagonistLabel(person), 15, color = if (person == value) Brand else Ink)
                }
            }
        }
    }
}

/**
 * Clicks are enabled only while unlocked. The round badge shows index + 1, so index 0 reads "1".
 */
@Composable
private fun DialogRow(dialog: SpeakingDialog, index: Int, p: SpeakProtagonist, done: Boolean, unlocked: Boolean, fresh: Boolean, onClick: () -> Unit) {
    TpRowSurface(
        "speakingDialog-${dialog.id}", showArrow = true, enabled = unlocked, onClick = onClick,
        leading = {
            Box(Modifier.size(TpSpace.touch).clip(RoundedCornerShape(100)).background(if (done) Paper else PaperSoft), Alignment.Center) {
                // Badge colour is picked in order: done wins, then unlocked, otherwise Disabled.
                SpeakText("${index + 1}", 20, color = if (done) Brand else if (unlocked) Soft else Disabled)
            }
        }
    ) {
        SpeakText(localizeScene(dialog.nameEn, p), 17, 2)
        // Branches are tested top to bottom, so a locked row shows the next-day notice even if it
        // is done or fresh. A done and fresh row shows the new tag instead of the completed text.
        // Example: unlocked, done and fresh gives "· 新" in Accent.
        SpeakText(
            when {
                !unlocked -> "次日开放"
                // A row that is fresh but not done falls through to the localized description,
                // which is still coloured Accent while unlocked.
                done && fresh -> "· 新"
                done -> "已完成"
                else -> localizeScene(dialog.descEn, p)
            },
            13, color = if (fresh && unlocked) Accent else Soft
        )
    }
}

/**
 * Two 1 dp lines with equal weight share the leftover width, so the label stays centred whatever
 * the length of the scene name.
 */
@Composable
private fun PracticeOpener(scene: SpeakingScene, dialogIndex: Int) {
    Row(Modifier.fillMaxWidth().testTag("speakingPracticeOpener"), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).height(1.dp).background(Rule))
        Spacer(Modifier.width(TpSpace.compact))
        // dialogIndex is zero-based, so index 2 prints D3. The scene name is shown as nameEn
        // without localizeScene.
        SpeakText("─── ${scene.nameEn} · D${dialogIndex + 1} ───", 12, color = Disabled)
        Spacer(Modifier.width(TpSpace.compact))
        Box(Modifier.weight(1f).height(1.dp).background(Rule))
    }
}

@Composable
private fun TurnCard(emoji: String, en: String, zh: String) {
    // The English line carries the emoji prefix at size 20. The Chinese line is softer, at size
    // 15, and capped at two lines.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(TpSpace.page)).background(PaperSoft).padding(horizontal = TpSpace.row, vertical = TpSpace.compact),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.comfortable)
    ) {
        SpeakText("$emoji  $en", 20, 2)
        SpeakText(zh, 15, color = Soft, maxLines = 2)
    }
}
