/*
 * Provides the chat message long-press gesture, a popup menu of message actions and a centered
 * notice for a recalled message. The gesture modifier only reports the long press. A caller can
 * then show MessageMenu, which runs the chosen action and then closes itself through onDismiss.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText

/** Calls [onLongPress] when a press is held past the long-press timeout without lifting or moving beyond touch slop. */
@Composable
fun Modifier.messageLongPress(onLongPress: () -> Unit): Modifier {
    // rememberUpdatedState lets the pointerInput(Unit) block, which is never restarted, still call
    // the newest callback.
    val action by rememberUpdatedState(onLongPress)
    return pointerInput(Unit) {
        awaitEachGesture {
            // Listening in the Initial pass with requireUnconsumed=false tracks the press even
            // when a child, such as a clickable bubble, has already consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // The block returns true when the pointer lifts, vanishes or moves past touch slop. If
            // the timeout elapses first it yields null, so released is false and the press counts
            // as long.
            val released = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed || (change.position - down.position).getDistance() > viewConfiguration.touchSlop) {
                        break
                    }
                }
                true
            } == true
            if (!released) {
                action()
                // Consume the rest of the gesture until every pointer is up
                while (true) {
                    val event = awaitPointerEvent(PointerEventPass.Initial)
                    // Consuming in the Initial pass keeps children from treating the later lift as
                    // a tap once the long press has fired.
                    event.changes.forEach { it.consume() }
                    if (event.changes.none { it.pressed }) break
                }
            }
        }
    }
}

@Composable
internal fun MessageMenu(onRecall: (() -> Unit)?, onDelete: (() -> Unit)?, onDismiss: () -> Unit) {
    val density = LocalDensity.current
    // The spacing token becomes whole pixels for the position provider. Remembering by gapPx
    // rebuilds the provider only when that pixel value changes.
    val gapPx = density.run { TpSpace.small.roundToPx() }
    val popupPositionProvider = remember(gapPx) {
        MessageMenuPosition(gapPx)
    }
    // A focusable popup is what lets back presses and outside touches reach onDismissRequest.
    Popup(
        popupPositionProvider = popupPositionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(focusable = true)
    ) {
        Row(
            modifier = Modifier
                .background(Tp.ink, TpShape.cardSmall)
                .padding(TpSpace.small),
            horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
            verticalAlignment = Alignment.Top
        ) {
            // Only non-null actions become buttons, so with both null the popup shows an empty
            // dark row. Each click runs its action and then dismisses the menu.
            listOfNotNull(
                onRecall?.let { "撤回" to it },
                onDelete?.let { "删除" to it }
            ).forEach { (label, action) ->
                Box(
                    modifier = Modifier
                        .sizeIn(minWidth = TpSpace.touch, minHeight = TpSpace.touch)
                        .clickable(role = Role.Button) { action(); onDismiss() }
                        .padding(horizontal = TpSpace.small),
                    contentAlignment = Alignment.Center
                ) { BasicText(label, style = TpText.body.copy(color = Tp.paper)) }
            }
        }
    }
}

@Composable
internal fun RecalledMessage() {
    // Full width plus centered alignment keeps the notice in the middle of the conversation rather
    // than on either side.
    BasicText("you recalled a message", Modifier.fillMaxWidth(), style = TpText.caption.copy(fontSize = TpFontSize.size12, textAlign = TextAlign.Center))
}
