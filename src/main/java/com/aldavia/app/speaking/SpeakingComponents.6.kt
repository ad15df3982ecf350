package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpFonts
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import kotlin.text.Regex

// Draws a partner's speech bubble with tappable words, an optional translation line and action buttons.
@Composable
fun PartnerBubble(
    text: String,
    translation: String? = null,
    onReplay: (Any?) -> Unit,
    onTranslate: () -> Unit,
    onWord: (String) -> Unit,
    playbackSource: Any? = null,
    onHint: (() -> Unit)? = null
) {
    // 整句里抽出英文单词区间，供词典点击与单词下划线共用。
    val wordMatches = remember(text) {
        // Matches runs of letters joined by a straight or curly apostrophe or a hyphen, so "Don't
        // re-read it" yields "Don't", "re-read" and "it". Digits and trailing apostrophes are not
        // part of a word.
        Regex("[A-Za-z]+(?:['’-][A-Za-z]+)*").findAll(text).toList()
    }
    // Keyed on text, so a new sentence starts with no layout and underlines are skipped until
    // onTextLayout reports one.
    val layout = remember(text) { mutableStateOf<TextLayoutResult?>(null) }
    val annotated = buildAnnotatedString {
        append(text)
        wordMatches.forEach { match ->
            val link = LinkAnnotation.Clickable(
                tag = "lookup-${match.range.first}",
                styles = TextLinkStyles(SpanStyle(color = Tp.ink)),
                linkInteractionListener = remember(onWord, match) {
                    LinkInteractionListener {
                        onWord(match.value)
                    }
                }
            )
            // MatchResult.range is inclusive but addLink takes an exclusive end. "it" at 0..1
            // becomes link 0..2.
            addLink(link, match.range.first, match.range.last + 1)
        }
    }
    // layout.value is read inside the draw lambda, so a new layout result only triggers a redraw.
    val drawUnderlines: (DrawScope.() -> Unit) = remember(layout, wordMatches) {
        {
            layout.value?.let { result ->
                wordUnderlines(
                    drawScope = this,
                    result = result,
                    ranges = wordMatches.map { match -> match.range }
                )
            }
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth(0.94f)
            .background(Tp.card, TpShape.aiBubble)
            .padding(TpSpace.regular),
        verticalArrangement = Arrangement.spacedBy(TpMeasure.tight)
    ) {
        BasicText(
            text = annotated,
            modifier = Modifier.drawBehind(drawUnderlines),
            style = TextStyle(
                color = Tp.ink,
                fontSize = TpFontSize.size20,
                fontFamily = TpFonts.lora,
                lineHeight = TpFontSize.size30
            ),
            onTextLayout = remember(layout) { { result -> layout.value = result } }
        )
        // Only null hides the line. An empty string still takes a row and spacing.
        if (translation != null) SpeakText(translation, 16, Tp.soft)
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
            verticalAlignment = Alignment.CenterVertically
        ) {
            SpeakerAction(playbackSource, onClick = onReplay)
            ActionText("翻译", onTranslate)
            Spacer(Modifier.weight(1f))
            // The hint button appears only when a handler is given, and it keeps at least the
            // touch size on both axes.
            if (onHint != null) {
                Row(
                    modifier = Modifier
                        .heightIn(min = TpSpace.touch)
                        .widthIn(min = TpSpace.touch)
                        .clip(TpShape.pill)
                        .clickable(role = Role.Button, onClick = onHint)
                        .padding(horizontal = TpSpace.tiny)
                        .testTag("message-hint"),
                    horizontalArrangement = Arrangement.spacedBy(TpSpace.tiny),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    TpIcon(TpIcons.hint, modifier = Modifier.size(TpSpace.page))
                    BasicText("提示", style = TpText.caption)
                }
            }
        }
    }
}
