/*
 * Shows the weekly progress screen, with a poster preview and buttons to share the poster, save
 * it, or close the screen. The nullable `exporting` flag drives exports: null means idle, true
 * means share and false means save. While the flag is non-null, both buttons are disabled and
 * WeeklySummaryExport stays composed. That composable renders a second copy of the poster off
 * screen, turns it into JPEG bytes and reports back through onReady or onFailure. Both callbacks
 * reset the flag to null, which removes the export from composition again.
 */
package com.aldavia.app.progress

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.Density
import androidx.core.content.ContextCompat
import com.aldavia.app.LocalAppServices
import com.aldavia.app.poster.posterShareIntent
import com.aldavia.app.poster.savePosterToGallery
import com.aldavia.app.speaking.SpeakText
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpSpace
import com.aldavia.domain.ProgressData
import com.aldavia.domain.monday
import com.aldavia.domain.vocabularyInsight
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun WeeklySummaryScreen(onBack: () -> Unit) {
    val services = LocalAppServices.current
    val data = progressData()
    val today = services.beijingToday!!
    val week = monday(today)
    val newWords = vocabularyInsight(services.archive, services.dailyWords?.state?.value?.collectedDates.orEmpty(), today).count
    val context = LocalContext.current
    // The flag has three states. Null means no export is running, true means the result goes to
    // the share sheet and false means it is saved to the gallery.
    var exporting by remember { mutableStateOf<Boolean?>(null) }
    Column(Modifier.fillMaxSize().background(Tp.bg).statusBarsPadding().navigationBarsPadding().verticalScroll(rememberScrollState()).padding(TpSpace.page), verticalArrangement = Arrangement.spacedBy(TpSpace.page), horizontalAlignment = Alignment.CenterHorizontally) {
        SpeakText("本周小结", 20)
        SpeakText("把这一周的小进步，留个纪念。", 13, Tp.soft)
        WeeklySummaryPoster(data, week, newWords)
        TpButton("分享", { exporting = true }, enabled = exporting == null)
        // If permission is granted, a save starts. If it is denied, only a toast is shown and the
        // flag stays null, so the user can tap save again.
        val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) exporting = false else services.setToast("允许保存照片后，可以再试一次")
        }
        TpButton(
            "保存图片",
            {
                // A runtime permission request is needed only on API 28 and below, and only when
                // the permission is not already granted. Newer versions go straight to saving.
                val needsPermission = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    ) != PackageManager.PERMISSION_GRANTED
                if (needsPermission) {
                    permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    exporting = false
                }
            },
            secondary = true,
            enabled = exporting == null,
        )
        Box(
            Modifier
                .fillMaxWidth()
                .heightIn(min = TpSpace.touch)
                .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            SpeakText("关闭", 16, Tp.soft)
        }
    }
    // The export is composed only while the flag is non-null. Setting the flag back to null
    // disposes it, which cancels its LaunchedEffect if it is still running.
    exporting?.let { share ->
        WeeklySummaryExport(
            data,
            week,
            newWords,
            onReady = { bytes ->
                if (share) {
                    context.startActivity(Intent.createChooser(posterShareIntent(context, bytes), "本周小结"))
                } else {
                    context.contentResolver.savePosterToGallery(bytes)
                    services.setToast("已保存到相册")
                }
                exporting = null
            },
            onFailure = {
                exporting = null
                services.setToast("图片暂时没生成，请重试")
            },
        )
    }
}

/**
 * Draws the poster off screen into a graphics layer, waits for that first draw, encodes the result
 * as JPEG and passes the bytes to onReady. Any non-cancellation error goes to onFailure instead.
 */
@Composable
fun WeeklySummaryExport(
    data: ProgressData,
    week: java.time.LocalDate,
    newWords: Int,
    onReady: suspend (ByteArray) -> Unit,
    onFailure: () -> Unit,
) {
    val graphicsLayer = rememberGraphicsLayer()
    // The deferred is remembered, so it survives recompositions of this export. Each new entry
    // into composition gets a fresh layer and a fresh deferred.
    val ready = remember { CompletableDeferred<Unit>() }
    // At density 3, the 1170 px fixed width from WeeklySummaryMeasurePolicy equals 390 dp of
    // layout width. The image size therefore does not depend on the device's screen density or
    // font scale.
    CompositionLocalProvider(LocalDensity provides Density(density = 3f, fontScale = 1f)) {
        Layout(
            content = {
                WeeklySummaryPoster(
                    data,
                    week,
                    newWords,
                    Modifier.drawWithContent {
                        // The paper rectangle is recorded before the content, so the captured
                        // image has an opaque background under the poster.
                        graphicsLayer.record {
                            drawRect(Tp.paper)
                            this@drawWithContent.drawContent()
                        }
                        // Every draw calls complete, but only the first call changes the deferred.
                        // Later redraws just re-record the layer.
                        ready.complete(Unit)
                    },
                )
            },
            modifier = Modifier.clearAndSetSemantics {},
            measurePolicy = WeeklySummaryMeasurePolicy,
        )
    }
    // The Unit key means this runs once for each time the export enters composition.
    LaunchedEffect(Unit) {
        try {
            ready.await()
            val bitmap = graphicsLayer.toImageBitmap().asAndroidBitmap()
            // The finally block recycles the bitmap whether encoding succeeded or threw.
            val bytes = try {
                withContext(Dispatchers.Default) {
                    // The check throws IllegalStateException when compress returns false. The
                    // outer catch turns that into onFailure.
                    ByteArrayOutputStream().use { stream ->
                        check(
                            bitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                95,
                                stream,
                            ),
                        )
                        stream.toByteArray()
                    }
                }
            } finally {
                bitmap.recycle()
            }
            // onReady runs in the effect's coroutine. If it throws something other than
            // cancellation, onFailure is called too.
            onReady(bytes)
        } catch (exception: CancellationException) {
            // Cancellation is rethrown, so disposing the export mid-capture stops the coroutine
            // without showing the failure toast.
            throw exception
        } catch (exception: Exception) {
            onFailure()
        }
    }
}
