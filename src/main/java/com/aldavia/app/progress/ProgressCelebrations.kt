/*
 * Decides which progress celebration to show for the current day: a makeup-day confirmation, then
 * an earned but unacknowledged milestone, then a handoff to the weekly summary. Effects above the
 * early return always run, awarding milestones and marking the week's summary as generated, while
 * the dialogs below it appear only when presentation is allowed. Each result is written back
 * through the progress store, which changes the data this function reads and settles the next
 * recomposition.
 */
package com.aldavia.app.progress

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.aldavia.app.LocalAppServices
import com.aldavia.app.speaking.SpeakText
import com.aldavia.app.speaking.SpeakingPlayback
import com.aldavia.designsystem.CardVariant
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.domain.MilestoneRules
import com.aldavia.domain.ProgressRules
import com.aldavia.domain.WordStatus
import com.aldavia.domain.monday
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch

// Shows, in order of priority, a makeup-day celebration, an earned milestone,
// or hands over to the weekly summary. Nothing is presented unless the caller
// allows it, the screen is resumed and no speech is playing.
@Composable
fun ProgressCelebrations(safe: Boolean, onSummary: () -> Unit) {
  val services = LocalAppServices.current
  val data = progressData()
  val today = services.beijingToday
  val scope = rememberCoroutineScope()
  // True only between onResume and onPause.
  var resumed by remember { mutableStateOf(false) }
  // Holds the makeup day on screen after its acknowledgement is stored, because `makeup` turns
  // null once the date appears in acknowledgedMakeups.
  var presentedMakeup by remember { mutableStateOf<LocalDate?>(null) }
  LifecycleResumeEffect(Unit) {
    resumed = true
    onPauseOrDispose { resumed = false }
  }
  // Recomputed on each recomposition from streak data, the mastered-word count and any Speaking
  // dialogs and catalog.
  val milestones = MilestoneRules.evaluate(
    data,
    today!!,
    services.archive.words.values.count { it.status == WordStatus.MASTERED },
    services.speaking?.data?.dialogs ?: emptyMap(),
    services.speaking?.catalog,
  )
  // Award milestones once the dataset is migrated and, when Speaking is wired, loaded.
  LaunchedEffect(
    data.days,
    data.weeks,
    services.archive,
    services.speaking?.data,
    services.speaking?.catalog,
    services.speaking?.loaded,
  ) {
    if (data.meta.migrated) {
      val speaking = services.speaking
      // Awarding waits for Speaking data when Speaking exists, so milestones that depend on
      // dialogs are not judged on empty data.
      if (speaking == null || speaking.loaded) {
        services.progressStore?.award(milestones, today!!)
      }
    }
  }
  // Mark the current week's summary as generated when the rules say it is due.
  LaunchedEffect(resumed, data.meta.migrated) {
    if (resumed && data.meta.migrated) {
      // Uses the Speaking clock when one exists, falling back to the system clock, read in
      // Asia/Shanghai time.
      val now = services.speaking?.clock?.instant() ?: Instant.now()
      if (ProgressRules.shouldGenerateSummary(data, now.atZone(ZoneId.of("Asia/Shanghai")))) {
        services.progressStore?.generatedSummary(monday(today!!))
      }
    }
  }
  // Placed after the effects above so awarding and summary generation still run while dialogs are
  // suppressed.
  if (!safe || !resumed || SpeakingPlayback.activeCount > 0) return
  // Only yesterday counts: if today is Thursday, a makeup for Wednesday qualifies, while one for
  // Tuesday or an acknowledged Wednesday does not.
  val makeup = data.streak(today).makeupDays.firstOrNull { it == today.minusDays(1) && it.toString() !in data.meta.acknowledgedMakeups }
  // The makeup is acknowledged as soon as it is presented.
  LaunchedEffect(makeup) {
    // The null check keeps a dialog already showing from being replaced.
    if (makeup != null && presentedMakeup == null) {
      presentedMakeup = makeup
      services.progressStore?.acknowledgeMakeup(makeup)
    }
  }
  // Summaries are keyed by the ISO text of this week's Monday; due once generated and not yet
  // shown.
  val summary = monday(today).toString() in data.meta.generatedSummaries &&
    monday(today).toString() !in data.meta.shownSummaries
  // A milestone qualifies once the store has recorded it and it has not been acknowledged.
  val award = milestones.firstOrNull {
    it.id in data.meta.milestones && it.id !in data.meta.acknowledgedMilestones
  }
  when {
    presentedMakeup != null -> Celebration(
      icon = "🔥",
      title = "补签成功！连续 ${data.streak(today).current} 天保住了",
      detail = "本周补签机会已用",
      button = "好的",
      onDone = { presentedMakeup = null },
    )
    award != null -> Celebration(
      icon = "",
      title = award.name,
      detail = "每一次练习，都算数",
      button = "收下",
      milestoneId = award.id,
      onDone = { scope.launch { services.progressStore?.acknowledgeMilestone(award.id) } },
    )
    // Runs once while this branch stays composed, recording the summary as shown before handing
    // over.
    summary -> LaunchedEffect(Unit) {
      services.progressStore?.shownSummary(monday(today!!))
      onSummary()
    }
  }
}

@Composable private fun Celebration(icon: String, title: String, detail: String, button: String, milestoneId: String? = null, onDone: () -> Unit) {
  // Dismissing outside the card has the same effect as pressing the button.
  Dialog(onDismissRequest = onDone) {
    TpCard(variant = CardVariant.Large) {
      // A milestone shows its sticker; otherwise the icon is shown.
      if (milestoneId != null) Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        MilestoneSticker(milestoneId, title, earned = true, size = 96.dp, celebration = true)
      } else SpeakText(icon, size = 32)
      SpeakText(title, size = 24)
      SpeakText(detail, color = Tp.soft, size = 14)
      TpButton(button, onClick = onDone)
    }
  }
}
