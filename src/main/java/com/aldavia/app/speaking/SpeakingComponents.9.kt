package com.aldavia.app.speaking

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText

@Composable
fun LabeledSpeakingAction(icon: ImageVector, text: String, onClick: () -> Unit) {
    Column(
        Modifier
            .sizeIn(minWidth = TpSpace.touch, minHeight = TpSpace.touch)
            .clip(TpShape.button)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics(mergeDescendants = false) { contentDescription = text }
            .padding(horizontal = TpSpace.small, vertical = TpSpace.tiny),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        TpIcon(icon)
        BasicText(text, style = TpText.caption)
    }
}

// Consumes touch presses that land on the panel.
private val speakingDialogPointerHandler: suspend PointerInputScope.() -> Unit = {
    awaitPointerEventScope {
        // Runs until the pointerInput coroutine is cancelled; with the Unit key it is never
        // restarted on recomposition.
        while (true) {
            val event = awaitPointerEvent()
            for (change in event.changes) {
                // Only touch presses are consumed; mouse and stylus events and touch releases pass
                // on unchanged.
                if (change.type == PointerType.Touch && change.pressed) change.consume()
            }
        }
    }
}

// Bottom-aligned panel above a scrim that calls onScrimClick when tapped.
@Composable
private fun DialogLayer(density: Density, onScrimClick: () -> Unit, content: @Composable () -> Unit) {
    // Provided before BoxWithConstraints so maxHeight and every dp in the layer use this density.
    CompositionLocalProvider(LocalDensity provides density) {
        BoxWithConstraints(
            Modifier
                .fillMaxSize()
                .navigationBarsPadding(),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Kept across recompositions; with no indication, a scrim tap shows no ripple.
            val scrim = remember { MutableInteractionSource() }
            // Declared before the panel so the panel is drawn above it.
            Box(
                Modifier
                    .matchParentSize()
                    .testTag("speaking-scrim")
                    .clickable(interactionSource = scrim, indication = null, onClick = onScrimClick),
            )
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(max = minOf(TpMeasure.sheetMax, maxHeight * 0.85f))
                    .testTag("speaking-panel")
                    .pointerInput(Unit, speakingDialogPointerHandler),
                contentAlignment = Alignment.TopStart,
            ) {
                content()
            }
        }
    }
}
