package com.aldavia.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Brand back affordance; a white tint sits on an ink pill, any other tint on a card pill. */
@Composable
fun BackChevron(label: String, tint: Color, onClick: () -> Unit, modifier: Modifier = Modifier) {
  // The pill choice uses exact equality with Color.White, so any near-white tint gets the card
  // pill instead.
  TpIconButton(
    icon = TpIcons.back,
    label = label,
    onClick = onClick,
    modifier = modifier,
    tint = tint,
    background = if (tint == Color.White) Tp.ink else Tp.card,
  )
}
