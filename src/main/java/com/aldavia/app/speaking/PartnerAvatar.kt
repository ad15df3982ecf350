/*
 * Picks bundled artwork by matching the voice against four fixed identifiers; a null or unmatched
 * voice falls through to the letter circle, and the caller's modifier sizes either branch,
 * defaulting to the touch-target size.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import com.aldavia.app.R
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText

/**
 * A partner's avatar: the voice's artwork cropped into a circle, or, for a
 * voice without artwork, the first letter of the name on a soft brand circle.
 */
@Composable
fun PartnerAvatar(
    voice: String?,
    name: String,
    modifier: Modifier = Modifier.size(TpSpace.touch),
) {
    // Matching is exact and case-sensitive, so any other spelling gets the letter circle.
    val asset = when (voice) {
        "emily" -> R.drawable.a8f4_avatar_emily
        "david" -> R.drawable.a8f4_avatar_david
        "luca" -> R.drawable.a8f4_avatar_luca
        "cherry" -> R.drawable.a8f4_avatar_cherry
        else -> null
    }
    if (asset != null) {
        Image(
            painter = painterResource(asset),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = modifier.clip(CircleShape).testTag("partnerAvatar-$voice"),
        )
    } else {
        Box(
            modifier = modifier.background(Tp.brandSoft, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            BasicText(
                text = name.take(1),
                style = TpText.cardTitle.copy(color = Tp.brand),
            )
        }
    }
}
