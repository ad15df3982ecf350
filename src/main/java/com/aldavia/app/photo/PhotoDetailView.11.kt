package com.aldavia.app.photo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import com.aldavia.designsystem.TpSpace

// Full-width, centered text button used in the sheets.
@Composable
private fun SheetButton(
  text: String,
  style: androidx.compose.ui.text.TextStyle,
  onClick: () -> Unit,
) {
  // Padding comes after clickable, so the vertical padding and full width stay tappable; copy
  // forces centered text whatever alignment the caller's style sets.
  BasicText(
    text = text,
    style = style.copy(textAlign = TextAlign.Center),
    modifier = Modifier
      .fillMaxWidth()
      .clickable(role = Role.Button, onClick = onClick)
      .padding(vertical = TpSpace.regular),
  )
}
