/*
 * Builds a set of 24x24 line icons as Compose ImageVectors from SVG path strings. Each public icon
 * is a lazy property that calls the private icon builder on first access and returns the same
 * cached vector after that. The builder parses every string in the array into its own path and
 * gives all paths the same black, round-capped 1.8 stroke, adding a black fill only when filled is
 * set. The lowercase properties forward to their capitalised counterparts, so both names share one
 * cached vector.
 */
package com.aldavia.designsystem

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/** Line icons on a 24x24 viewport, as Compose [ImageVector]s. */
object TpIcons {
    // Navigation
    val Home by lazy { icon("Home", arrayOf(
        "M3 10l9-7 9 7v10H3zM9 20v-7h6v7")) }
    /**
     * The lens is a full circle of radius 4 centred at 12,13, drawn as two half-circle arcs: from
     * 16,13 to 8,13 and back again.
     */
    val Camera by lazy { icon("Camera", arrayOf(
        "M3 7h4l2-3h6l2 3h4v13H3z M16 13a4 4 0 1 1-8 0 4 4 0 0 1 8 0")) }
    val Album by lazy { icon("Album", arrayOf(
        "M4 4h16v16H4z M4 17l5-6 4 4 3-3 4 5 M16 8h.01")) }
    /**
     * A single chevron from 15,5 to 8,12 and back to 15,19.
     */
    val Back by lazy { icon("Back", arrayOf("M15 5l-7 7 7 7")) }
    val Close by lazy { icon("Close", arrayOf("M6 6l12 12M6 18L18 6")) }

    // Record
    val Microphone by lazy { icon("Microphone", arrayOf(
        "M9 4a3 3 0 0 1 6 0v8a3 3 0 0 1-6 0z M5 10v2a7 7 0 0 0 14 0v-2M12 19v3m-4 0h8")) }
    val Chat by lazy { icon("Chat", arrayOf(
        "M4 4h16v12H9l-5 4z M8 8h8m-8 4h5")) }
    /**
     * Draws the same shape as Chat: there, m-8 4 after reaching 16,8 lands on 8,12, which this
     * string gives as absolute M8 12.
     */
    val Message by lazy { icon("Message", arrayOf(
        "M4 4h16v12H9l-5 4zM8 8h8M8 12h5")) }
    val Audio by lazy { icon("Audio", arrayOf(
        "M3 9h4l5-4v14l-5-4H3z M16 8q5 4 0 8m3-11q7 7 0 14")) }
    val Video by lazy { icon("Video", arrayOf(
        "M3 4h18v17H3z M3 8h18m-14-4v4m5-4v4m5-4v4 M10 11l5 3-5 3z")) }
    /**
     * Closed ten-vertex outline starting at the top point 12,2; StarFilled uses the same string
     * with a fill.
     */
    val Star by lazy { icon("Star", arrayOf(
        "M12 2l3 6 7 1-5 5 1 7-6-3-6 3 1-7-5-5 7-1z")) }

    // Travel categories
    val Plane by lazy { icon("Plane", arrayOf(
        "M21 3L3 10l7 3 3 8 8-18z M10 13l11-10")) }
    val Restaurant by lazy { icon("Restaurant", arrayOf(
        "M4 3v5q0 4 4 4V3M6 12v9M17 3c-4 3-4 8 0 9V3v18")) }
    /**
     * The t command reflects the previous control point: q0 3 3 3 from 4,9 uses control 4,12 and
     * ends at 7,12, so t3-3 uses control 10,12 and ends at 10,9.
     */
    val Cutlery by lazy { icon("Cutlery", arrayOf(
        "M4 3v6q0 3 3 3t3-3V3M7 3v19M20 3q-6 5-5 10h5zM20 13v9")) }
    val Hotel by lazy { icon("Hotel", arrayOf(
        "M5 21V3h14v18M9 21v-5h6v5M9 7h1m4 0h1m-6 4h1m4 0h1")) }
    val Map by lazy { icon("Map", arrayOf(
        "M3 5l6-2 6 3 6-2v15l-6 2-6-3-6 2z M9 3v15m6-12v15")) }
    val Book by lazy { icon("Book", arrayOf(
        "M3 4h7l2 2 2-2h7v17h-7l-2 1-2-1H3z M12 6v16")) }

    // Categories & diary
    val Coffee by lazy { icon("Coffee", arrayOf(
        "M4 8h12v7a5 5 0 0 1-5 5h-2a5 5 0 0 1-5-5z M16 9h2a3 3 0 0 1 0 6h-2M7 2v3m5-3v3")) }
    val Shopping by lazy { icon("Shopping", arrayOf(
        "M4 7h16l1 14H3z M8 7V5a4 4 0 0 1 8 0v2")) }
    /**
     * S is a smooth cubic whose first control point mirrors the previous curve's second control
     * point.
     */
    val Flame by lazy { icon("Flame", arrayOf(
        "M13 2c2 6-4 6-2 10 2-1 3-3 4-5 7 8 4 14-3 14S2 13 7 8c0 4 1 4 2 5-1-5 3-7 4-11z")) }

    // Tools & settings
    val Mic by lazy { icon("Mic", arrayOf(
        "M12.0 2.0h0.0q3.0 0 3.0 3.0v7.0q0 3.0 -3.0 3.0h0.0q-3.0 0 -3.0 -3.0v-7.0q0 -3.0 3.0 -3.0z",
        "M5 10v2a7 7 0 0 0 14 0v-2M12 19v3M8 22h8")) }
    val Keyboard by lazy { icon("Keyboard", arrayOf(
        "M5.0 5.0h14.0q3.0 0 3.0 3.0v8.0q0 3.0 -3.0 3.0h-14.0q-3.0 0 -3.0 -3.0v-8.0q0 -3.0 3.0 -3.0z",
        "M6 9h1m3 0h1m3 0h1m3 0h1M6 13h1m3 0h1m3 0h1m3 0h1M8 16h8")) }
    val Hint by lazy { icon("Hint", arrayOf(
        "M8 17c0-4-3-4-3-8a7 7 0 0 1 14 0c0 4-3 4-3 8zM8 21h8")) }
    val Speaker by lazy { icon("Speaker", arrayOf(
        "M3 9h4l5-4v14l-5-4H3zM16 8a6 6 0 0 1 0 8M19 4a11 11 0 0 1 0 16")) }
    val Wifi by lazy { icon("Wifi", arrayOf(
        "M2 8q10-8 20 0M6 12q6-5 12 0M9 16q3-2 6 0M12 20h.01")) }
    /**
     * The second string is a circle of radius 3 centred at 12,12, drawn as two arcs through 9,12
     * and 15,12.
     */
    val Settings by lazy { icon("Settings", arrayOf(
        "M9 3h6l1 3 3 1 2 5-2 5-3 1-1 3H9l-1-3-3-1-2-5 2-5 3-1z",
        "M9.0 12.0a3.0 3.0 0 1 0 6.0 0a3.0 3.0 0 1 0 -6.0 0")) }

    // Playback
    val Play by lazy { icon("Play", arrayOf("M8 4l12 8-12 8z")) }
    /**
     * Fill and stroke are both black, so the stroke widens the solid square by 0.9 units on every
     * side.
     */
    val Stop by lazy { icon("Stop", arrayOf(
        "M7 5h10q2 0 2 2v10q0 2-2 2H7q-2 0-2-2V7q0-2 2-2z"), filled = true) }

    // Other obvious icons
    val Lock by lazy { icon("Lock", arrayOf(
        "M8.0 10.0h8.0q3.0 0 3.0 3.0v5.0q0 3.0 -3.0 3.0h-8.0q-3.0 0 -3.0 -3.0v-5.0q0 -3.0 3.0 -3.0z",
        "M8 10V6a4 4 0 0 1 8 0v4")) }
    /**
     * Same shackle as Lock, but the body is a square-cornered rectangle rather than a rounded one.
     */
    val Padlock by lazy { icon("Padlock", arrayOf(
        "M5 10h14v11H5z M8 10V6a4 4 0 0 1 8 0v4")) }
    val Mail by lazy { icon("Mail", arrayOf(
        "M3 5h18v15H3z M3 6l9 7 9-7")) }
    val Download by lazy { icon("Download", arrayOf(
        "M12 3v13m-4-4 4 4 4-4 M5 21h14")) }
    val Share by lazy { icon("Share", arrayOf(
        "M12 16V3m-4 4 4-4 4 4 M5 12v9h14v-9")) }
    val Calendar by lazy { icon("Calendar", arrayOf(
        "M5 5h14v15H5z M8 3v4m8-4v4M5 10h14m-10 4h2m3 0h2")) }
    val Person by lazy { icon("Person", arrayOf(
        "M16 7a4 4 0 1 1-8 0 4 4 0 0 1 8 0 M4 21a8 8 0 0 1 16 0")) }
    val StarFilled by lazy { icon("StarFilled", arrayOf(
        "M12 2l3 6 7 1-5 5 1 7-6-3-6 3 1-7-5-5 7-1z"), filled = true) }

    val BrandCamera by lazy { icon("BrandCamera", arrayOf(
        "M8 5l2-2h4l2 2h4a2 2 0 0 1 2 2v12a2 2 0 0 1-2 2H4a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z",
        "M8.0 12.0a4.0 4.0 0 1 0 8.0 0a4.0 4.0 0 1 0 -8.0 0")) }
    val Desktop by lazy { icon("Desktop", arrayOf(
        "M5.0 3.0h14.0q2.0 0 2.0 2.0v9.0q0 2.0 -2.0 2.0h-14.0q-2.0 0 -2.0 -2.0v-9.0q0 -2.0 2.0 -2.0z",
        "M9 16v4m6-4v4M6 20h12")) }
    val Suitcase by lazy { icon("Suitcase", arrayOf(
        "M8.0 6.0h8.0q3.0 0 3.0 3.0v9.0q0 3.0 -3.0 3.0h-8.0q-3.0 0 -3.0 -3.0v-9.0q0 -3.0 3.0 -3.0z",
        "M9 6V2h6v4M9 10v7M15 10v7")) }
    /**
     * Three separate paths: a rounded frame, a small circle of radius 1.5 at 8,8, and a mountain
     * polyline.
     */
    val Photo by lazy { icon("Photo", arrayOf(
        "M6.0 3.0h12.0q3.0 0 3.0 3.0v12.0q0 3.0 -3.0 3.0h-12.0q-3.0 0 -3.0 -3.0v-12.0q0 -3.0 3.0 -3.0z",
        "M6.5 8.0a1.5 1.5 0 1 0 3.0 0a1.5 1.5 0 1 0 -3.0 0",
        "M3 17l6-5 4 3 4-5 4 4")) }
    val Phone by lazy { icon("Phone", arrayOf(
        "M5 3h4l2 5-2.5 1.5a11 11 0 0 0 6 6L16 13l5 2v4a2 2 0 0 1-2 2A16 16 0 0 1 3 5a2 2 0 0 1 2-2z")) }

    // Lowercase names used by some screens; each is the capitalised icon above.
    @get:JvmName("back") val back get() = Back
    @get:JvmName("audio") val audio get() = Audio
    @get:JvmName("book") val book get() = Book
    @get:JvmName("camera") val camera get() = Camera
    @get:JvmName("flame") val flame get() = Flame
    @get:JvmName("map") val map get() = Map
    @get:JvmName("chat") val chat get() = Chat
    @get:JvmName("desktop") val desktop get() = Desktop
    @get:JvmName("hotel") val hotel get() = Hotel
    @get:JvmName("download") val download get() = Download
    @get:JvmName("mic") val mic get() = Mic
    @get:JvmName("share") val share get() = Share
    @get:JvmName("star") val star get() = Star

    /**
     * Each array entry becomes its own path in one vector. Filled icons use the same outline for
     * both fill and stroke.
     */
    private fun icon(name: String, paths: Array<String>, filled: Boolean = false): ImageVector {
        // The viewport matches the default size, so one path unit is one dp when drawn at the
        // default size.
        val b = ImageVector.Builder(name, defaultWidth = 24.dp, defaultHeight = 24.dp,
            viewportWidth = 24f, viewportHeight = 24f)
        paths.forEach { d ->
            b.addPath(
                pathData = PathParser().parsePathString(d).toNodes(),
                fill = if (filled) SolidColor(Color.Black) else null,
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        // The lazy property that called this stores the built vector, so later reads skip parsing.
        return b.build()
    }
}
