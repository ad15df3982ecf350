package com.aldavia.app.speaking

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType
import com.aldavia.domain.SentenceScore
import com.aldavia.domain.WordScore
import kotlin.text.Regex

private const val PHONEME_HINT_SEEN_KEY = "phoneme_hint_seen"

/**
 * Shows a sentence whose words are coloured and linked by their pronunciation score,
 * plus the phoneme hint and the overall score line.
 */
@Composable
fun PronunciationMarks(
    text: String,
    score: SentenceScore?,
    pending: Boolean = false,
    shouldScore: Boolean = true,
    bad: String? = null,
    onWord: (WordScore) -> Unit = {},
    highlights: List<String> = emptyList(),
    onReadWord: ((String) -> Unit)? = null,
    enabled: Boolean = true,
    showFeedback: Boolean = true,
) {
    // This is null until the first layout pass, and drawing receives the latest result.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    // Finds each scored word in the text, searching onward from the previous match.
    val ranges = remember(text, score) {
        val out = mutableListOf<Triple<Int, Int, WordScore>>()
        // Each search starts after the previous match, so a repeated word maps to its next
        // occurrence and words stay in order. A word that is not found is skipped and does not
        // move the start.
        var from = 0
        (score?.words ?: emptyList()).forEach { word ->
            val match = Regex("(?i)(?<![a-z'])${Regex.escape(word.word)}(?![a-z'])").find(text, from)
            if (match != null) {
                // Ends are stored exclusive. For example, "world" in "Hello world" matches 6..10
                // and is stored as (6, 11).
                out += Triple(match.range.first, match.range.last + 1, word)
                from = match.range.last + 1
            }
        }
        out
    }

    val hintRanges = remember(text) { hintWords(text) }
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("speaking_ui", Context.MODE_PRIVATE)
    var phonemeHintShown by remember { mutableStateOf(false) }
    // The phoneme hint is shown only the first time scored words appear.
    LaunchedEffect(score, shouldScore, showFeedback) {
        if (showFeedback && shouldScore && ranges.isNotEmpty() && !prefs.getBoolean(PHONEME_HINT_SEEN_KEY, false)) {
            phonemeHintShown = true
            // The flag is written at once, so the hint stays up only while this composition lives.
            // Later screens read true and never show it.
            prefs.edit().putBoolean(PHONEME_HINT_SEEN_KEY, true).apply()
        }
    }

    val annotated = buildAnnotatedString {
        append(text)
        highlights.forEach { item ->
            val start = text.indexOf(item)
            // Only the first, case-sensitive occurrence of each highlight is styled.
            if (start >= 0) addStyle(SpanStyle(fontWeight = FontWeight.Bold, background = Tp.brandSoft), start, start + item.length)
        }
        if (shouldScore) {
            ranges.forEach { (start, end, word) ->
                val color = band(word.score)
                addStyle(SpanStyle(color = color), start, end)
                // The tag carries the start offset, so each word link stays distinct even when
                // words repeat.
                if (enabled) addLink(
                    LinkAnnotation.Clickable("word-$start", TextLinkStyles(SpanStyle(color = color))) { onWord(word) },
                    start,
                    end,
                )
            }
        }
        if (enabled && onReadWord != null) {
            hintRanges.forEach { match ->
                val start = match.range.first
                // The end is exclusive, like the score ranges, for the overlap check below.
                val end = match.range.last + 1
                // Words that already carry a score link are not made readable again.
                if (shouldScore && ranges.any { (wordStart, wordEnd) -> start < wordEnd && match.range.last >= wordStart }) return@forEach
                addLink(
                    LinkAnnotation.Clickable("read-$start", TextLinkStyles(SpanStyle())) { onReadWord(match.value) },
                    start,
                    end,
                )
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(TpMeasure.tight)) {
        BasicText(
            text = annotated,
            modifier = Modifier.fillMaxWidth().drawBehind { drawMarks(bad, text, onReadWord, hintRanges, shouldScore, ranges, layout) },
            onTextLayout = { layout = it },
            style = TpType.serif(TpFontSize.size20).copy(color = Tp.ink, lineHeight = TpFontSize.size30),
        )
        // The hint also needs the current flags, so toggling feedback off hides it without
        // clearing phonemeHintShown.
        if (showFeedback && phonemeHintShown && shouldScore && ranges.isNotEmpty()) {
            BasicText("点彩色单词，看音素评分", style = TpText.caption)
        }
        if (shouldScore && showFeedback) {
            // The pending text shows only while no score exists.
            if (score != null) {
                SpeakText("发音 ${score.overall} 分", 13, band(score.overall))
            } else if (pending) {
                SpeakText("正在评分…", 13, Tp.soft)
            }
        }
    }
}
