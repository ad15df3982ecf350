package com.aldavia.app.speaking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.SceneDialog
import com.aldavia.domain.SceneRules
import com.aldavia.domain.SpeakingScene
import java.time.DayOfWeek
import java.time.LocalDate

@Composable
private fun DialogRow(dialog: SceneDialog, model: SpeakingModel, onClick: () -> Unit) {
    val progress = model.data.dialogs[dialog.id]
    val best = progress?.bestStars ?: 0
    Box(Modifier.clickable(onClick = onClick, role = Role.Button)) {
        SceneCard {
            Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalAlignment = Alignment.CenterVertically) {
                PartnerAvatar(dialog.role.voice, dialog.role.name)
                Column(Modifier.weight(1f)) {
                    SpeakText(dialog.name, size = 20)
                    // Any level other than "basic" is shown as advanced.
                    val level = if (dialog.level == "basic") "入门" else "进阶"
                    SpeakText("和 ${dialog.role.name} · $level · ${dialog.minutes} 分钟",
                        size = 14, color = Tp.soft)
                    if (SceneRules.isNew(dialog, model.today, model.opened))
                        SpeakText("新", size = 13, color = Tp.brand)
                }
                Column(Modifier.widthIn(max = TpSpace.navClearance), horizontalAlignment = Alignment.End) {
                    // Shows best out of three, e.g. best 2 gives ★★☆; best above 3 makes repeat
                    // throw.
                    val text = when {
                        // Practiced with no stars shows a dash instead of three empty stars.
                        progress?.practiced == true && best == 0 -> "—"
                        else -> "★".repeat(best) + "☆".repeat(3 - best)
                    }
                    SpeakText(text, size = 14, color = if (best > 0) Tp.warn else Tp.soft)
                    SpeakText(if (best > 0) "历史最好" else if (progress?.practiced == true) "尚未完成" else "未练过", size = 13, color = Tp.soft)
                }
            }
        }
    }
}

private fun completedDialogs(scene: SpeakingScene, model: SpeakingModel) =
    scene.dialogs.count { model.data.dialogs[it.id]?.completed == true }

private fun weeklySessions(model: SpeakingModel): Int {
    // with(MONDAY) moves to the Monday of the same Monday-to-Sunday week, so a Sunday counts back
    // six days and a Monday keeps itself.
    val start = model.today.with(DayOfWeek.MONDAY)
    return model.data.sessions.values.count {
        // Values must be ISO dates like 2024-05-06, or parse throws; later dates also count.
        LocalDate.parse(it) >= start
    }
}
