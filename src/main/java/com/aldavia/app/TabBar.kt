/*
 * Lays out the bottom bar as one evenly spaced row: the tabs before a fixed-width camera slot,
 * then the rest after it. Each tab compares itself with `selection` to pick its colour and
 * selected state, and reports a tap through `onSelect` with that tab. The camera button is drawn
 * raised out of the bar and shrinks while pressed. It sends taps to `onCapture`.
 */
package com.aldavia.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.dropShadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpShadow
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText

/**
 * The bottom bar: the four [RootTab]s, two either side of a raised camera button in the middle.
 * Tabs are tagged `tab-<name>` (e.g. `tab-today`), the camera button `openCamera`.
 */
@Composable
fun TabBar(selection: RootTab, onSelect: (RootTab) -> Unit, onCapture: () -> Unit) {
    // Entry order decides placement: the first two entries go left of the camera slot, and every
    // later entry goes right of it.
    val tabs = RootTab.entries
    // The background comes before navigationBarsPadding, so the card colour also fills the system
    // navigation inset. The height is applied inside that padding, so the bar's content row stays
    // at navHeight and the inset is added below it.
    Row(
        Modifier
            .fillMaxWidth()
            .dropShadow(RectangleShape, TpShadow.navigation)
            .background(Tp.card)
            .navigationBarsPadding()
            .height(TpSpace.navHeight),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tabs.take(2).forEach { TabItem(it, it == selection) { onSelect(it) } }
        Box(Modifier.width(TpSpace.cameraSlot), contentAlignment = Alignment.Center) {
            // One interaction source is shared by pressScale and clickable, so the press that
            // triggers the click also drives the 0.92 scale. With a null indication the scale is
            // the only press feedback.
            val interaction = remember { MutableInteractionSource() }
            // The offset moves the circle up by cameraLift without changing layout, so the slot
            // still takes only cameraSlot width in the row.
            Box(
                Modifier
                    .offset(y = -TpSpace.cameraLift)
                    .pressScale(interaction, 0.92f)
                    .size(TpSpace.camera)
                    .background(Tp.brand, CircleShape)
                    .clickable(interaction, null, role = Role.Button, onClick = onCapture)
                    .testTag("openCamera"),
                contentAlignment = Alignment.Center,
            ) { TpIcon(TpIcons.Camera, "拍照", tint = Color.White) }
        }
        tabs.drop(2).forEach { TabItem(it, it == selection) { onSelect(it) } }
    }
}

/**
 * The selectable modifier with Role.Tab reports the selected state to accessibility. Only the
 * title takes the brand or soft colour.
 */
@Composable
private fun TabItem(tab: RootTab, selected: Boolean, onClick: () -> Unit) {
    val color = if (selected) Tp.brand else Tp.soft
    // The test tag uses the enum name in lower case.
    Column(
        Modifier
            .size(TpSpace.navItem)
            .selectable(selected, role = Role.Tab, onClick = onClick)
            .testTag("tab-${tab.name.lowercase()}"),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is drawn as text at 20sp, so selection does not tint it.
        BasicText(tab.icon, style = TextStyle(fontSize = 20.sp))
        BasicText(tab.title, style = TpText.nav.copy(color = color))
    }
}
