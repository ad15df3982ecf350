/*
 * Shows a word lookup in a dialog, driven by the state that rememberLookup returns: its result and
 * its failed flag. The dialog shows a failure note with a close button, a spinner while there is
 * no result, or the finished card. The card holds the word, an optional phonetic, a part-of-speech
 * button, the meaning, examples with a highlighted range, and a done button. onListen receives
 * either the word or the URL of a tapped glossary link, and every close path calls onDismiss.
 */
package com.aldavia.app.speaking

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpMeasure
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpText
import com.aldavia.network.SpeakApi
import com.aldavia.persistence.LookupCache

// A LookupCard body of another program; it stays out of the build (lookupCardContent is the one used).
@OptIn(ExperimentalTextApi::class)
@Composable
fun LookupCard(
    word: String,
    api: SpeakApi,
    cache: LookupCache,
    onDismiss: () -> Unit,
    onListen: (String, Any?) -> Unit,
) {
    // The state is read on each composition, and result stays null until a lookup has produced
    // one.
    val state = rememberLookup(word, api, cache)
    val g = state.result
    SpeakingDialog(onDismiss = onDismiss) {
        // Branch order matters. The failure view shows only when there is no result, so a result
        // that is already present stays on screen even if `failed` is set. With no result and no
        // failure, the spinner shows.
        when {
            state.failed && g == null -> Column {
                SpeakText("没查到这个词", size = 15, color = Tp.soft,
                    modifier = Modifier.testTag("lookup-failed"))
                SpeakButton("关闭", onClick = onDismiss, variant = SpeakButtonVariant.LINK,
                    modifier = Modifier.padding(top = 12.dp).testTag("lookup-close"))
            }
            g == null -> CircularProgressIndicator(modifier = Modifier.size(TpSpace.backBtn).testTag("lookup-loading"))
            else -> Column(
                modifier = Modifier.testTag("lookup-card"),
                verticalArrangement = Arrangement.spacedBy(TpSpace.stack),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.wordGap)) {
                    SpeakText(g.word, size = TpText.headline)
                    // The phonetic line is skipped when g.phonetic is null.
                    g.phonetic?.let { SpeakText(it, size = TpText.body, color = Tp.soft) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(TpSpace.stack), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping this button passes g.word to onListen with null as the second
                    // argument.
                    SpeakButton("${g.posLabel} 词性", onClick = { onListen(g.word, null) }, variant = SpeakButtonVariant.FILL)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(TpSpace.row)) {
                        SpeakImage(TpIcons.audio, modifier = Modifier.size(TpMeasure.audio))
                        SpeakButton("美", onClick = {}, variant = SpeakButtonVariant.LINK)
                        SpeakButton("英", onClick = {}, variant = SpeakButtonVariant.LINK)
                    }
                }
                SpeakText(g.meaning, size = TpText.callout, modifier = Modifier.testTag("lookup-meaning"))
                // The shaded examples box is left out entirely when there are no examples.
                if (g.examples.isNotEmpty()) Column(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(TpSpace.small))
                        .background(Tp.bgAlt).padding(TpSpace.inset),
                    verticalArrangement = Arrangement.spacedBy(TpMeasure.crumb),
                ) { g.examples.forEach { ex ->
                    val text = buildAnnotatedString {
                        append(ex.text.substring(0, ex.hl.first)); pushStyle(SpanStyle(color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Medium))
                        append(ex.text.substring(ex.hl.first, ex.hl.last + 1)); pop(); append(ex.text.substring(ex.hl.last + 1))
                    }
                    BasicText(text, style = tokenTextStyle(15, Tp.text, 26, true), modifier = Modifier.testTag("lookup-example"))
                    // The same hl indices are applied to ex.read, so read must be at least as long
                    // as the highlight range. The highlighted part is wrapped in ** markers, for
                    // example "I **like** tea".
                    val read = ex.read.substring(0, ex.hl.first) + "**" + ex.read.substring(ex.hl.first, ex.hl.last + 1) + "**" + ex.read.substring(ex.hl.last + 1)
                    // Glossary terms come from g.gloss. The link handler casts every clicked
                    // annotation to LinkAnnotation.Url and sends its url to onListen.
                    SpeakTextWithGlossary(
                        read,
                        size = 12, color = Tp.faint,
                        terms = g.gloss.toTypedArray(),
                        linkStyles = TextLinkStyles(SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)),
                        onLinkClick = { link -> onListen((link as LinkAnnotation.Url).url, null) },
                    )
                } }
                Row(modifier = Modifier.fillMaxWidth().padding(top = TpMeasure.crumb), horizontalArrangement = Arrangement.End) {
                    // Done only dismisses, adding haptic feedback; it does not report anything
                    // back through onListen.
                    SpeakButton("完成", onClick = onDismiss, variant = SpeakButtonVariant.FILL, haptic = true)
                }
            }
        }
    }
}
