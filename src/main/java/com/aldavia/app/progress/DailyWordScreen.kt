/*
 * Shows a daily vocabulary word in two forms: a compact card that opens on tap, and a full detail
 * screen. Both get the word from wordForDate, which first shows the entry in
 * services.dailyWordCache and then refreshes it from the speaking API, writing the result back to
 * the cache. The saved and viewed marks come from the dailyWords state flow, collected as Compose
 * state. Speech and saving are launched in a remembered coroutine scope through helper calls, and
 * the screen records a view each time its date changes.
 */
package com.aldavia.app.progress

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.LocalAppServices
import com.aldavia.app.speaking.SpeakText
import com.aldavia.app.speaking.SpeakerAction
import com.aldavia.designsystem.CardVariant
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpCard
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import com.aldavia.designsystem.TpShape
import com.aldavia.designsystem.TpSpace
import com.aldavia.designsystem.TpType
import com.aldavia.domain.DailyWord
import com.aldavia.domain.WORD_ACCENT
import com.aldavia.domain.WordKey
import com.aldavia.network.HttpAldaViaApi
import com.aldavia.network.SpeakFailure
import kotlinx.coroutines.launch
import java.time.LocalDate
import java.util.concurrent.CancellationException

/**
 * Returns the word for date as Compose state, or null while nothing is known. The state is
 * remembered per date, so a new date starts from null. The effect restarts when date or
 * accountLoaded changes, so a passive caller fetches as soon as the account finishes loading.
 */
@Composable
private fun wordForDate(
    date: LocalDate,
    passive: Boolean = false,
): DailyWord? {
    val services = LocalAppServices.current
    var word by remember(date) { mutableStateOf<DailyWord?>(null) }
    // This is null when services.api is not an HttpAldaViaApi. The passive check compares with
    // false, so a null value never blocks the fetch.
    val accountLoaded = (services.api as? HttpAldaViaApi)?.hasLoadedAccount

    LaunchedEffect(date, accountLoaded) {
        // On a cache miss the word is set to null, which also clears the previous value before the
        // fetch.
        word = services.dailyWordCache?.get(date)
        // Passive cards keep the cached word but skip the fetch until the
        // account has loaded.
        if (passive && accountLoaded == false) {
            return@LaunchedEffect
        }
        try {
            // A missing speaking API or a null response ends the effect early and leaves the
            // cached word in place.
            val api = services.speaking?.api ?: return@LaunchedEffect
            val json = api.dailyWord(date.toString()) ?: return@LaunchedEffect
            val fetched = DailyWord.parse(json, date)
            word = fetched
            // A date without a lesson clears its cache entry.
            if (fetched == null) services.dailyWordCache?.remove(date)
            else services.dailyWordCache?.put(fetched)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restarted or departed effect stops, instead of
            // being treated as a fetch error.
            throw e
        } catch (e: Exception) {
            // Only a not_found failure clears the slot; other errors keep it.
            if (e is SpeakFailure && e.code == "not_found") {
                word = null
                services.dailyWordCache?.remove(date)
            }
        }
    }
    return word
}

/**
 * Emits nothing until a word is available. It uses passive mode, so before the account loads it
 * shows only a cached word. A tap anywhere on the row calls onOpen.
 */
@Composable
fun DailyWordCard(
    date: LocalDate,
    onOpen: () -> Unit,
) {
    val word = wordForDate(date, passive = true) ?: return
    val services = LocalAppServices.current
    val state = services.dailyWords?.state?.collectAsState()?.value
    val scope = rememberCoroutineScope()
    Row(
        Modifier
            .padding(vertical = TpSpace.compact)
            .fillMaxWidth()
            .heightIn(min = 96.dp)
            .background(Tp.card, TpShape.cardLarge)
            .clickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
        ) {
            // The label says whether the date is today. Any tag other than CET6 or IELTS is shown
            // as 托福, so tags ["CET6", "X"] give "六级 · 托福".
            SpeakText(
                "${if (date == services.beijingToday) "每日一词" else "这天的单词"} · " +
                    word.tags.joinToString(" · ") {
                        when (it) {
                            "CET6" -> "六级"
                            "IELTS" -> "雅思"
                            else -> "托福"
                        }
                    },
                size = 12,
                color = Tp.soft,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(TpSpace.small),
                itemVerticalAlignment = Alignment.CenterVertically,
            ) {
                SpeakText(word.word, size = 24, color = Tp.brand)
                SpeakText(
                    word.ipa(WORD_ACCENT),
                    size = 12,
                    color = Tp.soft,
                )
            }
            // Reads the first quote's source, so the card expects word.quotes to hold at least one
            // entry.
            SpeakText(
                "${word.zh} · ${word.quotes.first().source}",
                size = 12,
                color = Tp.soft,
            )
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            SpeakerAction { source ->
                scope.launch { speakWordInCard(services, word, source) }
            }
            // Saved is checked against the favorites keys via WordKey.head of the word, and viewed
            // against the word's date. A null state counts as neither.
            val saved = (state?.favorites ?: emptyMap()).containsKey(WordKey.head(word.word))
            val viewed = (state?.viewed ?: emptySet()).contains(word.date)
            SpeakText(
                when {
                    // Saved takes priority over viewed, so a word that is both shows only the
                    // saved mark.
                    saved -> "✓ 已收藏"
                    viewed -> "✓ 看过"
                    else -> "看例句 ›"
                },
                size = 12,
                color = Tp.soft,
            )
        }
    }
}

/**
 * A non-null snapshot is shown as given and wordForDate is not called, so no cache read or fetch
 * happens. Otherwise the fetch runs in active mode, without waiting for the account.
 */
@Composable
fun DailyWordScreen(
    date: LocalDate,
    onBack: () -> Unit,
    snapshot: DailyWord? = null,
) {
    val word = snapshot ?: wordForDate(date)
    val services = LocalAppServices.current
    val state = services.dailyWords?.state?.collectAsState()?.value
    val scope = rememberCoroutineScope()
    // Runs once per date, before the word is known. The view is therefore recorded and the event
    // logged even when the date has no word.
    LaunchedEffect(date) {
        services.dailyWords?.viewed(date)
        services.telemetry?.event("daily_word_open")
    }
    // Keyed on Unit, so it is registered once. The value returned by StopSpeechOnDispose is what
    // runs when the lifecycle stops or the screen leaves composition.
    LifecycleStartEffect(Unit) { StopSpeechOnDispose(this, services) }

    Column(
        Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(TpSpace.page),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TpIconButton(TpIcons.back, "返回", onBack)
            Spacer(Modifier.width(TpSpace.small))
            SpeakText("每日一词", size = 22, modifier = Modifier.weight(1f))
            // Month and day are not zero-padded; month 3, day 5 gives 3月5日.
            SpeakText(
                "${date.monthValue}月${date.dayOfMonth}日",
                size = 13,
                color = Tp.soft,
            )
        }
        Spacer(Modifier.height(TpSpace.compact))
        // Returning here leaves only the header and this message, so the save button is not shown
        // when there is no word.
        if (word == null) {
            SpeakText("这天暂无单词", size = 16, color = Tp.soft)
            return
        }

        // The weight makes the scrolling area take the remaining height, which keeps the save
        // button pinned below it.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(TpSpace.page),
        ) {
            TpCard(variant = CardVariant.Large) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SpeakText(
                        word.word,
                        size = 32,
                        color = Tp.brand,
                        modifier = Modifier.weight(1f),
                    )
                    SpeakerAction { source -> scope.launch { speakWordInScreen(services, word, source) } }
                }
                SpeakText(
                    word.ipa(WORD_ACCENT),
                    size = 16,
                    color = Tp.soft,
                )
                SpeakText("${word.pos} ${word.zh}")
                // Uses the same tag mapping as the card, so unknown tags also show as 托福.
                SpeakText(
                    word.tags.joinToString(" · ") {
                        when (it) {
                            "CET6" -> "六级"
                            "IELTS" -> "雅思"
                            else -> "托福"
                        }
                    },
                    size = 13,
                    color = Tp.soft,
                )
            }

            TpCard(variant = CardVariant.Large) {
                SpeakText("外刊原句", size = 20)
                for (quote in word.quotes) {
                    // Each quote is built afresh, so match offsets in quote.en line up with the
                    // annotated text.
                    val annotated =
                        buildAnnotatedString {
                            append(quote.en)
                            // Highlight whole-word matches of the word.
                            val pattern =
                                Regex("(?i)(?<![a-z])" + Regex.escape(word.word) + "(?![a-z])")
                            for (hit in pattern.findAll(quote.en)) {
                                addStyle(
                                    SpanStyle(
                                        color = Tp.brand,
                                        fontWeight = FontWeight.Bold,
                                    ),
                                    hit.range.first,
                                    hit.range.last + 1,
                                )
                            }
                        }
                    BasicText(
                        annotated,
                        style = TpType.serif(TpFontSize.size20).copy(color = Tp.ink),
                    )
                    // Each quote has its own speaker, which speaks that quote instead of the word.
                    SpeakerAction { source -> scope.launch { speakQuoteInScreen(services, quote, source) } }
                    SpeakText(
                        "${quote.source} · ${quote.pubDate} · ${quote.title}",
                        size = 12,
                        color = Tp.soft,
                    )
                    SpeakText(quote.zh)
                }
            }

            TpCard(variant = CardVariant.Large) {
                SpeakText("解析", size = 20)
                // An empty notes list leaves the card with only its heading; the same holds for
                // the collocation and synonym cards.
                for (note in word.notes) SpeakText(note)
            }

            TpCard(variant = CardVariant.Large) {
                SpeakText("常用搭配", size = 20)
                for (item in word.collocations) {
                    SpeakText(item.en)
                    SpeakText(item.zh, size = 14, color = Tp.soft)
                }
            }

            TpCard(variant = CardVariant.Large) {
                SpeakText("近义词", size = 20)
                for (item in word.synonyms) {
                    SpeakText(item.word, size = 18)
                    SpeakText(item.focus, size = 14, color = Tp.soft)
                    SpeakText(item.example)
                }
            }
        }

        // Uses the same favorites key as the card. The current saved flag is passed to
        // updateSavedWord, and the button switches to its secondary style once the word is saved.
        val saved = (state?.favorites ?: emptyMap()).containsKey(WordKey.head(word.word))
        TpButton(
            text = if (saved) "✓ 已在单词本" else "收进单词本",
            onClick = {
                scope.launch { updateSavedWord(saved, services, word) }
            },
            secondary = saved,
        )
    }
}
