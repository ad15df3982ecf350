/*
 * Renders a diary poster off-screen at a fixed width and density, captures what it draws into a
 * graphics layer, and passes the bitmap through AIGCLabel's jpeg together with the entry id to
 * produce bytes for onReady. Those bytes then go either to a send intent, through a file in the
 * cache shared via FileProvider, or into the gallery through MediaStore. The draw pass has to
 * complete posterDrawn before the launched effect can capture anything. Any failure other than
 * cancellation is reported through onFailure.
 */
package com.aldavia.app.poster

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.core.content.FileProvider
import com.aldavia.domain.DiaryEntry
import com.aldavia.domain.Poster
import com.aldavia.domain.uuidString
import com.aldavia.media.AIGCLabel
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

@Composable
internal fun PosterExport(
    entry: DiaryEntry,
    poster: Poster,
    photo: ImageBitmap?,
    pageNumber: Int,
    onReady: suspend (ByteArray) -> Unit,
    onFailure: () -> Unit,
    withQr: Boolean = false,
) {
    val context = LocalContext.current
    val graphicsLayer = rememberGraphicsLayer()
    val posterDrawn = remember { CompletableDeferred<Unit>() }
    // Density 3 with font scale 1 keeps the output independent of the device's screen and font
    // settings. For example, the 1170 px width is laid out as 1170 / 3 = 390 dp.
    val density = Density(3f, 1f)
    CompositionLocalProvider(LocalDensity provides density) {
        Layout(
            modifier = Modifier.clearAndSetSemantics {},
            content = {
                PosterView(
                    poster = poster,
                    photo = photo,
                    date = entry.createdAt,
                    pageNumber = pageNumber,
                    modifier = Modifier.drawWithContent {
                        graphicsLayer.record { this@drawWithContent.drawContent() }
                        // Completing the deferred releases the effect that is waiting in await.
                        // Later redraws record the layer again, but complete has no effect after
                        // the first call.
                        posterDrawn.complete(Unit)
                    },
                    withQr = withQr,
                )
            },
            measurePolicy = remember {
                object : MeasurePolicy {
                    override fun MeasureScope.measure(
                        measurables: List<Measurable>,
                        constraints: Constraints,
                    ): MeasureResult {
                        // The width is fixed at exactly 1170 px, and the height comes from the
                        // content. single() throws unless the content emits exactly one child.
                        val placeable = measurables.single().measure(Constraints.fixedWidth(1170))
                        // Reporting a 0×0 size means the poster takes no room in the surrounding
                        // UI. It is still placed, so it still draws and is recorded.
                        return layout(0, 0) { placeable.place(0, 0) }
                    }
                }
            },
        )
    }
    // The Unit key runs this effect once while the composable stays in composition.
    LaunchedEffect(Unit) {
        try {
            posterDrawn.await()
            val poster = graphicsLayer.toImageBitmap().asAndroidBitmap()
            val result = try {
                AIGCLabel(
                    producer = "aldaVia",
                    produceID = entry.id.uuidString,
                ).jpeg(poster, context.cacheDir)
            } finally {
                // The bitmap is recycled in finally, so it is freed even when jpeg throws.
                poster.recycle()
            }
            onReady(result)
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so leaving composition does not count as a failure.
            throw e
        } catch (_: Exception) {
            onFailure()
        }
    }
}

internal suspend fun posterShareIntent(
    context: Context,
    data: ByteArray,
    target: PosterShareTarget? = null,
) = withContext(Dispatchers.IO) {
    // check throws if the directory could not be created and does not already exist.
    val directory = File(context.cacheDir, "share").also { check(it.mkdirs() || it.isDirectory) }
    // 86,400,000 ms is 24 hours; older "aldaVia-" files are removed.
    val staleBefore = System.currentTimeMillis() - 86_400_000L
    // listFiles / lastModified / delete 在 Dispatchers.IO 上执行，
    // 不会在主线程上做文件系统遍历。
    directory.listFiles()
        ?.filter { it.name.startsWith("aldaVia-") && it.lastModified() < staleBefore }
        ?.forEach { it.delete() }
    // A random name keeps concurrent shares from overwriting each other.
    val file = File(directory, "aldaVia-${UUID.randomUUID()}.jpg")
    try {
        file.writeBytes(data)
        // ensureActive throws if the coroutine was cancelled after the write. That lands in the
        // catch below, which deletes the file.
        val stream = ensureActive().let {
            FileProvider.getUriForFile(context, "${context.packageName}.share", file)
        }
        Intent(Intent.ACTION_SEND)
            .apply {
                type = "image/jpeg"
                // With no target, the package stays unset and any app that accepts image/jpeg can
                // receive the poster.
                target?.let { `package` = it.packageName }
                putExtra(Intent.EXTRA_STREAM, stream)
                // Putting the URI in clipData lets the read-permission flag cover it, because that
                // grant does not reach URIs held only in extras.
                clipData = ClipData.newRawUri("今日海报", stream)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
    } catch (e: Exception) {
        // The partial file is removed, and the exception still propagates to the caller.
        file.delete()
        throw e
    }
}

internal suspend fun sharePoster(
    context: Context,
    data: ByteArray,
    target: PosterShareTarget?,
    onStarted: () -> Unit,
): Boolean {
    // Errors while building the intent propagate; only a missing activity yields false.
    val intent = posterShareIntent(context, data, target)
    return try {
        context.startActivity(intent)
        // onStarted runs only after startActivity returns without throwing.
        onStarted()
        true
    } catch (_: ActivityNotFoundException) {
        false
    }
}

/** Writes the JPEG into the gallery through MediaStore; throws when it cannot be stored. */
internal suspend fun ContentResolver.savePosterToGallery(jpeg: ByteArray) = withContext(Dispatchers.IO) {
    // From Android Q onward the item gets a relative path and a pending flag. Older versions get
    // only a name and a MIME type.
    val pending = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, "aldaVia-${UUID.randomUUID()}.jpg")
        put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
        if (pending) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/AldaVia")
            // A pending item stays hidden from other apps until it is cleared to 0 after the
            // write.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    // A null from insert becomes an IllegalStateException.
    val uri = checkNotNull(insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values))
    try {
        checkNotNull(openOutputStream(uri)).use { it.write(jpeg) }
        if (pending) update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
    } catch (e: Exception) {
        // The half-written entry is deleted before the error is rethrown.
        delete(uri, null, null)
        throw e
    }
}
