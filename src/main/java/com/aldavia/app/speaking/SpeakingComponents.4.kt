package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextLayoutResult
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.PhonemeTips
import com.aldavia.domain.WordScore
import androidx.compose.ui.text.LinkAnnotation

private fun pronunciationMarksLayoutResult(state: MutableState<TextLayoutResult?>) = state.value

private fun pronunciationMarksFlag(state: MutableState<Boolean>) = state.value

private fun setPronunciationMarksFlag(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun onPronunciationMarkClick(
    onPhonemePracticeRequest: (String) -> Unit,
    result: MatchResult,
    annotation: LinkAnnotation,
) {
    // The practice request receives the matched phoneme text.
    onPhonemePracticeRequest(result.value)
}

private fun drawPronunciationMarks(
    word: String?,
    text: String,
    onPhonemePracticeRequest: ((String) -> Unit)?,
    phonemeMarks: List<MatchResult>,
    underlineWords: Boolean,
    words: List<Triple<Int, Int, Any?>>,
    drawLayout: MutableState<TextLayoutResult?>,
    drawScope: DrawScope,
) {
    // Only the first occurrence of word in text gets the wavy mark; a null or blank word gives -1,
    // so nothing is drawn.
    val start = word?.takeIf { it.isNotBlank() }?.let { text.indexOf(it) } ?: -1
    val layout = pronunciationMarksLayoutResult(drawLayout)
    if (layout != null) {
        // Phoneme match underlines take precedence; word underlines are drawn only when no
        // practice callback is given, never both.
        if (onPhonemePracticeRequest != null) {
            wordUnderlines(
                drawScope,
                layout,
                phonemeMarks.map { it.range },
            )
        } else if (underlineWords) {
            // The first two values of each triple are taken as a start and an exclusive end.
            wordUnderlines(
                drawScope,
                layout,
                words.map { (start, end) -> start until end },
            )
        }
    }
    // The layout is null until the text has been laid out once, so no marks are drawn on the first
    // frame.
    if (start >= 0 && layout != null) {
        val path = Path()
        // The clamp keeps getBoundingBox inside the text's character range.
        val wordEnd = (start + word!!.length).coerceAtMost(text.length)
        for (index in start until wordEnd) {
            val box = layout.getBoundingBox(index)
            var x = box.left
            // 在单词下方画锯齿形波浪线
            path.moveTo(x, box.bottom)
            var up = true
            // Zigzag steps strongOutline px right and alternates hairline px above and below the
            // baseline; the last step is clamped to box.right, e.g. a 10px box with 4px steps
            // gives points at 4, 8 and 10.
            while (x < box.right) {
                x = (x + with(drawScope) { TpMeasure.strongOutline.toPx() }).coerceAtMost(box.right)
                val phase = with(drawScope) { TpSpace.hairline.toPx() }
                path.lineTo(x, box.bottom + if (up) phase else -phase)
                up = !up
            }
        }
        drawScope.drawPath(
            path = path,
            color = Tp.warn,
            style = Stroke(width = with(drawScope) { TpSpace.hairline.toPx() }),
        )
    }
}

@Composable
fun PhonemeSheet(
    word: WordScore,
    onDismiss: () -> Unit,
    onListen: (Any) -> Unit,
    onRetry: () -> Unit,
) {
    SpeakingDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = TpMeasure.sheetMax)
                .background(
                    color = Tp.paper,
                    shape = RoundedCornerShape(TpSpace.section),
                )
                .verticalScroll(rememberScrollState())
                .padding(TpSpace.page)
                .testTag("phoneme-sheet"),
            verticalArrangement = Arrangement.spacedBy(TpSpace.compact),
        ) {
            SpeakText(
                text = "${word.word} · ${word.score} 分",
                fontSize = 24,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                verticalArrangement = Arrangement.spacedBy(TpSpace.small),
            ) {
                word.phones.forEach { phone ->
                    SpeakText(
                        text = "/${phone.phone}/ ${phone.score}",
                        fontSize = 16,
                        color = band(phone.score),
                        modifier = Modifier
                            .border(
                                width = if (phone.pherr != 0) TpMeasure.strongOutline else TpSpace.hairline,
                                color = if (phone.pherr != 0) Tp.bad else Tp.line,
                                shape = RoundedCornerShape(TpSpace.page),
                            )
                            .background(
                                color = Tp.card,
                                shape = RoundedCornerShape(TpSpace.page),
                            )
                            .padding(horizontal = TpSpace.compact, vertical = TpSpace.small)
                            .semantics {
                                contentDescription =
                                    "音素 ${phone.phone}，${phone.score} 分" +
                                    if (phone.pherr != 0) "，需要练习" else ""
                            },
                    )
                }
            }
            // Lowest-scoring phone, first one on ties; it is null when phones is empty, which
            // skips the whole tip block.
            val wrong = word.phones.minByOrNull { it.score }
            // Tip, listen and retry are shown only when the weakest phone scores below 80.
            if (wrong != null && wrong.score < 80) {
                // Without a tip for this phone, the message omits the letters and phone symbol.
                val tip = PhonemeTips.tips[wrong.phone]
                SpeakText(
                    text = if (tip == null) {
                        "这个音不太准"
                    } else {
                        "${wrong.letters.orEmpty()} /${wrong.phone}/ 这个音不太准"
                    },
                    fontSize = 17,
                )
                if (tip != null) {
                    SpeakText(tip, fontSize = 16, color = Tp.soft)
                }
                SpeakerAction(onClick = onListen)
                ActionText("再读一次", onRetry)
            }
            if (word.phones.isEmpty()) {
                SpeakText("这次只有单词总分", fontSize = 14, color = Tp.soft)
            }
            ActionText("关闭", onDismiss)
        }
    }
}
