package com.aldavia.app.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.shadow.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.aldavia.app.archive.DiaryPhoto
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.PhotoGroup

// Thumbnail for a photo group: one photo, or a stacked pair with a count badge
// when the group is merged.

@Composable
private fun Thumb(group: PhotoGroup) {
    // Shared by the clips and the shadow so their corners match.
    val shape = RoundedCornerShape(TpSpace.regular)
    Box(modifier = Modifier.size(TpMeasure.size66), contentAlignment = Alignment.TopStart) {
        if (group.isMerged) {
            // Drawn first so the front photo covers it. A merged group must hold at least two
            // entries. The shadow comes before clip so it isn't clipped away.
            DiaryPhoto(group.entries[1].id, modifier = Modifier.size(TpMeasure.size66)
                .offset(TpMeasure.tight, (-3).dp).rotate(9f)
                .dropShadow(shape, Shadow(TpMeasure.tight, Color.Black.copy(.15f),
                    offset = DpOffset(TpMeasure.zero, TpMeasure.strongOutline))).clip(shape))
        }
        // Always shown, so entries must never be empty. Declared after the back photo so it sits
        // on top.
        DiaryPhoto(group.entries[0].id, modifier =
            Modifier.size(TpMeasure.size66).clip(shape))
        if (group.isMerged) {
            // Counts every entry in the group, so three photos read "×3". The offset pushes the
            // badge past the bottom-end corner.
            BasicText("×${group.entries.size}", modifier = Modifier.align(Alignment.BottomEnd)
                .offset(TpMeasure.tight, TpMeasure.tight).border(TpMeasure.strongOutline,
                    Color.White, CircleShape).background(Tp.ink, CircleShape)
                    .padding(TpMeasure.tight, TpSpace.hairline),
                style = TextStyle(color = Color.White, fontSize = TpFontSize.size11,
                    fontWeight = FontWeight.ExtraBold))
        }
    }
}
