/*
 * Draws a fixed-layout poster summarising one week of progress, scaled to fill whatever width it
 * is given. WeeklySummaryPoster derives the week's totals from ProgressData: sentences spoken,
 * check-in days, truncated average score and any rise over the previous week's average. It then
 * places every element at absolute coordinates on a 600 by 900 canvas. The helpers PosterText,
 * PosterBrand, PosterMetric and PosterRule each take those canvas coordinates plus the shared
 * scale factor and offset themselves inside the enclosing Box. Wording switches between versions
 * for an active week and an empty one.
 */
package com.aldavia.app.progress

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.aldavia.app.R
import com.aldavia.designsystem.TpFonts
import com.aldavia.designsystem.TpIcon
import com.aldavia.designsystem.TpIcons
import com.aldavia.domain.ProgressData

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Poster palette; Rule is also used for the vertical divider beside the badge, not only for the
 * footer line.
 */
private val Paper = Color(0xFFF7F4EB)
private val Cream = Color(0xFFFFF7DC)
private val Ink = Color(0xFF302B26)
private val Green = Color(0xFF47654C)
private val Muted = Color(0xFF67715F)
private val Rule = Color(0xFFC7C4B5)

/**
 * The week runs from week to week plus six days, as shown in the header.
 */
@Composable
fun WeeklySummaryPoster(
    data: ProgressData,
    week: LocalDate,
    newWords: Int,
    modifier: Modifier = Modifier,
) {
    val days = data.weekDays(week)
    val spoken = days.sumOf { it.spoken }
    val checkDays = days.count { it.checkedIn }
    // toInt drops the fractional part, so an average of 85.9 shows as 85; a null average means no
    // score for that week.
    val average = data.average(week)?.toInt()
    val previousAverage = data.average(week.minusWeeks(1))?.toInt()
    // Set only when both weeks have an average and this week's is strictly higher: 82 after 78
    // gives 4, while 78 after 78 gives null.
    val improvement = if (average != null && previousAverage != null && average > previousAverage) {
        average - previousAverage
    } else {
        null
    }
    // Any activity on any day, or at least one new word, counts as data; this selects the
    // active-week or empty-week wording further down.
    val hasData = days.any {
        it.checkedIn || it.spoken > 0 || it.photos > 0 || it.practiceCount > 0 || it.scoreCount > 0
    } || newWords > 0
    val dateFormat = DateTimeFormatter.ofPattern("MM.dd")

    // The poster ignores the system font scale so its layout stays fixed.
    CompositionLocalProvider(LocalDensity provides Density(LocalDensity.current.density, fontScale = 1f)) {
        // maxWidth is the width actually granted, and dividing it by 600 converts canvas units to
        // dp: at 360dp wide, scale is 0.6, so 630 canvas units become 378dp.
        BoxWithConstraints(
            modifier = modifier
                .fillMaxWidth()
                .testTag("weekly-summary-poster"),
        ) {
            // All positions below are given on a 600-unit wide canvas.
            val scale = maxWidth.value / 600f
            // The 600:900 ratio makes the height equal 900 canvas units, so offsets up to 900 stay
            // inside the poster.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(600f / 900f)
                    .background(Paper),
            ) {
                Image(
                    painter = painterResource(R.drawable.weekly_summary_cover),
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((630f * scale).dp),
                    contentScale = ContentScale.Crop,
                )
                // This gradient covers the same 630-unit band as the cover image and darkens it
                // toward the bottom, under the cream text.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height((630f * scale).dp)
                        .background(
                            Brush.verticalGradient(
                                0.00f to Color(0x5509190E),
                                0.32f to Color(0x0A081811),
                                1.00f to Color(0xED061A13),
                            ),
                        ),
                )

                PosterBrand(35f, 30f, scale, Cream)
                // The text box spans x 398 to 565 and is right-aligned, so the date range ends at
                // the same edge as the title.
                PosterText("${week.format(dateFormat)} — ${week.plusDays(6).format(dateFormat)}", 398f, 33f, 167f, 13f, scale, Cream, textAlign = TextAlign.End)
                PosterText("Life, spoken.", 32f, 77f, 536f, 77f, scale, Cream, fontFamily = TpFonts.dmSerif)
                PosterText("我的生活英语周刊 / WEEKLY EDITION", 37f, 169f, 526f, 11f, scale, Cream, letterSpacing = 2f)
                PosterText(
                    if (hasData) "生活有很多面，\n我又会说了一点。" else "生活有很多面，\n从第一句开始。",
                    36f,
                    267f,
                    528f,
                    44f,
                    scale,
                    Cream,
                    fontFamily = FontFamily.Serif,
                    maxLines = 2,
                )

                val spokenText = spoken.toString()
                // Up to three digits use size 105; longer counts shrink to 315 divided by the
                // digit count, with a floor of 40: four digits give 78.75, five give 63, and eight
                // or more give 40.
                val spokenSize = if (spokenText.length <= 3) 105f else (315f / spokenText.length).coerceAtLeast(40f)
                PosterText(spokenText, 36f, 389f, 345f, spokenSize, scale, Color(0xFFFFE08B), fontFamily = TpFonts.nunito, fontWeight = FontWeight.SemiBold)
                // With more than three digits, the label moves to x 404, past the 345-unit number
                // box that ends at 381. Its width, 565 minus labelX, shrinks from 340 to 161.
                val labelX = if (spokenText.length <= 3) 225f else 404f
                PosterText("句英语\n从生活里长出来", labelX, 429f, 565f - labelX, 16f, scale, Cream, maxLines = 2)
                PosterRule(38f, 532f, 524f, scale, Color.White.copy(alpha = 0.45f))

                // With no average, a dash is shown and the unit is empty, so no score unit follows
                // it.
                PosterMetric(average?.toString() ?: "—", if (average == null) "" else "分", "本周发音", 38f, scale)
                PosterMetric(newWords.toString(), "个", "新词收获", 257f, scale)
                PosterMetric(checkDays.toString(), "天", "本周打卡", 476f, scale)
                PosterText("本周收获 · MY LITTLE WINS", 37f, 651f, 410f, 10f, scale, Muted, letterSpacing = 1.2f)
                // An improvement takes priority over plain activity; an empty week gets the
                // starter line.
                PosterText(
                    when {
                        improvement != null -> "努力，正在变成进步。"
                        hasData -> "每一次坚持，都算数。"
                        else -> "新的收获，从开口开始。"
                    },
                    37f,
                    679f,
                    395f,
                    27f,
                    scale,
                    Ink,
                    fontFamily = FontFamily.Serif,
                )
                PosterText(
                    if (hasData) "一点点积累，也值得被看见。" else "拍下生活，试着说出第一句。",
                    37f,
                    722f,
                    390f,
                    12f,
                    scale,
                    Muted,
                )

                // A one-unit-wide vertical divider, 76 units tall, separating the wins text from
                // the badge on its right.
                Box(
                    modifier = Modifier
                        .offset((453f * scale).dp, (656f * scale).dp)
                        .width(scale.dp)
                        .height((76f * scale).dp)
                        .background(Rule),
                )
                // The badge shows the improvement with a plus sign when there is one, and
                // otherwise the check-in day count. The label below switches on the same
                // condition, so the two always match.
                PosterText(
                    text = when {
                        improvement != null -> "+$improvement"
                        else -> "$checkDays"
                    },
                    x = 466f,
                    y = 655f,
                    width = 97f,
                    size = 47f,
                    scale = scale,
                    color = Green,
                    fontFamily = TpFonts.nunito,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
                PosterText(
                    text = if (improvement != null) "发音较上周 / 分" else "本周坚持 / 天",
                    x = 466f,
                    y = 719f,
                    width = 97f,
                    size = 11f,
                    scale = scale,
                    color = Green,
                    textAlign = TextAlign.Center,
                )

                PosterRule(37f, 767f, 526f, scale, Rule)
                PosterBrand(37f, 797f, scale, Ink)
                PosterText("扫码和我一起，把英语说出口", 37f, 832f, 410f, 15f, scale, Ink, fontWeight = FontWeight.Bold)
                PosterText("拍下生活，练成自己的英语", 37f, 859f, 410f, 11f, scale, Ink)

                // Modifier order matters here: the offset moves the whole square, the white
                // background fills all 91 units, and the padding after it insets the QR image by 9
                // units inside that white frame.
                Image(
                    painter = painterResource(R.drawable.weekly_summary_qr),
                    contentDescription = "拍见英语二维码",
                    modifier = Modifier
                        .offset((472f * scale).dp, (786f * scale).dp)
                        .size((91f * scale).dp)
                        .background(Color.White)
                        .padding((9f * scale).dp)
                        .testTag("weekly-summary-qr"),
                )
            }
        }
    }
}

/**
 * x, y, width and size are canvas units multiplied by scale. Because the poster fixes fontScale at
 * 1, sp and dp are equal here, so text grows and shrinks exactly with the layout. Line height is
 * 1.28 times the font size, and text beyond maxLines is not shown.
 */
@Composable
private fun PosterText(
    text: String,
    x: Float,
    y: Float,
    width: Float,
    size: Float,
    scale: Float,
    color: Color,
    fontFamily: FontFamily = FontFamily.Default,
    fontWeight: FontWeight = FontWeight.Normal,
    maxLines: Int = 1,
    textAlign: TextAlign = TextAlign.Start,
    letterSpacing: Float = 0f,
) {
    BasicText(
        text = text,
        modifier = Modifier
            .offset((x * scale).dp, (y * scale).dp)
            .width((width * scale).dp),
        maxLines = maxLines,
        style = TextStyle(
            color = color,
            fontSize = (size * scale).sp,
            fontFamily = fontFamily,
            fontWeight = fontWeight,
            textAlign = textAlign,
            letterSpacing = (letterSpacing * scale).sp,
            lineHeight = (1.28f * size * scale).sp,
        ),
    )
}

/**
 * Brand line: icon, app name and wordmark, vertically centred in a row placed at the given canvas
 * position. Its sizes are fixed at 25, 19 and 12 units, so only x, y and color vary between the
 * header and footer uses.
 */
@Composable
private fun PosterBrand(x: Float, y: Float, scale: Float, color: Color) {
    Row(
        modifier = Modifier.offset((x * scale).dp, (y * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TpIcon(TpIcons.Camera, null, Modifier.size((25f * scale).dp), color)
        Spacer(Modifier.width((9f * scale).dp))
        BasicText(
            text = "拍见英语",
            style = TextStyle(
                color = color,
                fontSize = (19f * scale).sp,
                fontWeight = FontWeight.Bold,
            ),
        )
        Spacer(Modifier.width((10f * scale).dp))
        BasicText(
            text = "aldaVia",
            style = TextStyle(
                color = color,
                fontSize = (12f * scale).sp,
                fontFamily = TpFonts.nunito,
            ),
        )
    }
}

/**
 * One of the three metric columns. The value and unit sit on a shared bottom line at canvas y 550,
 * and the label sits at y 594. A value longer than four characters drops from size 29 to 22 so it
 * stays within the column. The unit always gets a leading space, so an empty unit still renders as
 * a single space.
 */
@Composable
private fun PosterMetric(value: String, unit: String, label: String, x: Float, scale: Float) {
    Row(
        modifier = Modifier.offset((x * scale).dp, (550f * scale).dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        BasicText(
            text = value,
            style = TextStyle(
                color = Color.White,
                fontSize = ((if (value.length > 4) 22 else 29) * scale).sp,
                fontFamily = TpFonts.nunito,
                fontWeight = FontWeight.ExtraBold,
            ),
        )
        BasicText(
            text = " $unit",
            style = TextStyle(
                color = Color.White,
                fontSize = (13f * scale).sp,
            ),
        )
    }
    PosterText(label, x, 594f, 115f, 11f, scale, Color.White)
}

/**
 * Horizontal hairline one canvas unit tall, placed with the same offset-and-scale convention as
 * the text.
 */
@Composable
private fun PosterRule(x: Float, y: Float, width: Float, scale: Float, color: Color) {
    Box(
        modifier = Modifier
            .offset((x * scale).dp, (y * scale).dp)
            .width((width * scale).dp)
            .height(scale.dp)
            .background(color),
    )
}
