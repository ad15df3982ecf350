package com.aldavia.app.speaking

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.aldavia.app.LocalAppServices
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpText
import com.aldavia.designsystem.TpType

@Composable
fun CoachTopicCard(topic: CoachTopic, bubble: Boolean = false, onChange: () -> Unit) {
    val services = LocalAppServices.current
    // Keyed on the photo id so a new photo starts from null instead of briefly showing the
    // previous topic's image.
    val bitmap = remember(topic.photo?.id) { mutableStateOf<ImageBitmap?>(null) }
    // Restarts the load whenever the photo id changes; a topic without a photo sets the bitmap
    // back to null.
    LaunchedEffect(topic.photo?.id) {
        bitmap.value = topic.photo?.let { services.photos.image(it.id, 200)?.asImageBitmap() }
    }
    Column(Modifier.fillMaxWidth().drawBehind {
        // Speech-bubble tail below the card's lower-left edge
        if (bubble) {
            val p = Path().apply {
                // Triangle whose base runs from 14dp to 30dp along the bottom edge and whose tip
                // sits 8dp below the card. The base starts 3dp inside the card so it overlaps the
                // rounded fill and leaves no gap.
                moveTo(14.dp.toPx(), size.height - 3.dp.toPx()); lineTo(12.dp.toPx(), size.height + 8.dp.toPx()); lineTo(30.dp.toPx(), size.height - 3.dp.toPx()); close()
            }
            drawPath(p, Tp.card)
        }
    }.background(Tp.card, RoundedCornerShape(22.dp)).padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Example topics ignore the topic's own text and photo and show a fixed sample.
        if (topic.example) {
            SpeakText("比如这样说", 13, Tp.soft)
            SpeakText("blueberry 很甜 nut butter 太多了", 16)
            SpeakText("↓", 16, Tp.soft)
            BasicText("The blueberries are sweet, but I put too much nut butter on them.", style = TpType.serif(18.sp).copy(color = Tp.ink))
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The image only appears once loading returns a bitmap; until then the text takes
                // the full row.
                bitmap.value?.let {
                    Image(it, null, Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)), contentScale = ContentScale.Crop)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    SpeakText("可以说说这个", 13, Tp.soft)
                    BasicText(topic.text, style = TpText.body.copy(color = Tp.topic, fontSize = 18.sp, fontWeight = FontWeight.SemiBold))
                    // Context shows only outside bubble mode and only with a photo; a null context
                    // renders as empty text.
                    if (!bubble && topic.photo != null) SpeakText(topic.context.orEmpty(), 14, Tp.soft)
                }
                // Offered only for topics without a photo, so onChange is never reachable
                // otherwise.
                if (topic.photo == null) {
                    Column(
                        Modifier.widthIn(min = 48.dp).clickable(onClick = onChange).padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) { SpeakText("⟳", 24, Tp.brand); SpeakText("换一个", 13, Tp.brand) }
                }
            }
        }
    }
}
