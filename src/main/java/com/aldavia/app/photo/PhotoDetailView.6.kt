package com.aldavia.app.photo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import com.aldavia.app.LocalAppServices
import com.aldavia.app.archive.BadgeStyle
import com.aldavia.app.archive.DashedDivider
import com.aldavia.app.archive.GoChevron
import com.aldavia.app.archive.WordBadge
import com.aldavia.app.archive.card
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType
import com.aldavia.domain.GroupWord
import com.aldavia.domain.WordStatus

// Card listing the words found in a photo; tapping a row calls onTap with that word.
@Composable
private fun WordList(words: List<GroupWord>, onTap: (GroupWord) -> Unit) {
  val archive = LocalAppServices.current.archive
  Column(
    modifier = Modifier
      .fillMaxWidth()
      .card()
      .padding(horizontal = TpMeasure.inset, vertical = TpMeasure.strongOutline),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // With no words, the placeholder text is the card's only content, because the loop below draws
    // nothing.
    if (words.isEmpty()) {
      BasicText(
        "这张照片没认出东西",
        modifier = Modifier.padding(horizontal = TpSpace.tiny, vertical = TpSpace.compact),
        style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size13),
      )
    }
    words.forEachIndexed { index, word ->
      if (index > 0) {
        // Dividers go only between rows, so n words draw n - 1 dividers.
        Box(
          modifier = Modifier.padding(horizontal = TpSpace.tiny),
          contentAlignment = Alignment.TopStart,
        ) {
          DashedDivider()
        }
      }
      val info = archive.words[word.key]
      // A word missing from the archive counts as not mastered.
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
        BasicText(
          word.sticker.en,
          style = TpType.english(TpFontSize.size14).copy(
            color = if (mastered) Tp.soft else Tp.ink,
          ),
        )
        // weight(1f) gives the Chinese text only the width left over and cuts it to one ellipsized
        // line, so the badges and chevron stay in view.
        BasicText(
          word.sticker.zh,
          modifier = Modifier.weight(1f),
          style = TextStyle(color = Tp.soft, fontSize = TpFontSize.size12_5),
          overflow = TextOverflow.Ellipsis,
          maxLines = 1,
        )
        // Shows the photo-count badge only when the word appears in more than one photo; a word
        // with no archive entry never gets it.
        if (info != null && info.photoCount > 1) {
          WordBadge("在 ${info.photoCount} 张照片里", BadgeStyle.LINK)
        }
        when {
          // The branch order makes mastered outrank new, so a row shows at most one status badge.
          mastered -> WordBadge("认识", BadgeStyle.OK)
          word.isNew() -> WordBadge("新词", BadgeStyle.NEW)
        }
        GoChevron()
      }
    }
  }
}
