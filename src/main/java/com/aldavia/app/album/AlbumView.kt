/*
 * Draws the album screen: a heading, then a two-way segment whose selection is kept in
 * nav.albumWords and picks between the words list and the scenes list. The counts on both tabs
 * come from the shared services, with favorites read from the daily-words state when that state
 * exists.
 */
package com.aldavia.app.album

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight

import com.aldavia.app.ArchiveNav
import com.aldavia.app.LocalAppServices
import com.aldavia.app.words.WordsView
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpFontSize
import com.aldavia.designsystem.TpSegments
import com.aldavia.designsystem.TpSpace

// 我的相册: heading, then the 照片|单词 segment switching between scenes and words.

@Composable
fun AlbumView(nav: ArchiveNav) {
    val services = LocalAppServices.current
    val dailyWords = services.dailyWords
    // Collecting as state recomposes this screen when favorites change; when dailyWords is null
    // nothing is collected and favorites count as empty.
    val dailyState = dailyWords?.state?.collectAsState()
    val favs = dailyState?.value?.favorites ?: emptyMap()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Tp.bg)
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(bottom = TpSpace.navClearance),
        horizontalAlignment = Alignment.Start,
    ) {
        BasicText(
            "我的相册",
            modifier = Modifier.padding(TpSpace.page),
            style = TextStyle(color = Tp.ink, fontSize = TpFontSize.size26, fontWeight = FontWeight.ExtraBold)
        )
        // The words count is the size of the union of archive word keys and favorite keys, so a
        // word in both counts once: keys {a, b} plus {b, c} gives 3. Index 1 selects words, and
        // any other index selects photos.
        TpSegments(
            labels = listOf(
                "照片 ${services.entries.size}",
                "单词 ${(services.archive.words.keys + favs.keys).size}",
            ),
            selected = if (nav.albumWords) 1 else 0,
            onSelect = { nav.albumWords = it == 1 },
            modifier = Modifier.padding(horizontal = TpSpace.page),
            tags = listOf("albumPhotos", "albumWords"),
        )
        if (nav.albumWords) WordsView(nav) else ScenesView(nav)
    }
}
