/*
 * Drives a full-screen capture flow whose state sits in CaptureModel: its phase picks the bottom
 * controls, and its photo and stickers fill the preview. The shutter and the album picker both
 * start through model.begin(), so a second attempt cannot start while one is running. The shutter
 * reads bytes from the bundled sample or from CameraSession. It sets `captured`, then `shoot`
 * flashes the screen and runs recognition. Camera permission is held in `access`. It is requested
 * on first composition unless the sample can be used, and re-checked on each resume.
 */
package com.aldavia.app.capture

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.LifecycleStartEffect
import com.aldavia.app.AppServices
import com.aldavia.app.LocalAppServices
import com.aldavia.app.StickerPins
import com.aldavia.designsystem.StickerPinState
import com.aldavia.designsystem.Tp
import com.aldavia.designsystem.TpButton
import com.aldavia.designsystem.TpIconButton
import com.aldavia.designsystem.TpIcons
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 全屏拍照：取景（或示例图）/相册导入 -> 识别 -> 完成后把新日记交给 [onReady]。
 * [onCameraBackdropChange] 在取景（黑底）和拍到照片之间切换系统栏。
 */
@Composable
fun CaptureScreen(
    onClose: () -> Unit,
    onCameraBackdropChange: (Boolean) -> Unit,
    onReady: (UUID) -> Unit,
) {
    val services = LocalAppServices.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered, so the model and its phase survive recomposition and are recreated only when the
    // screen leaves composition.
    val model = remember { CaptureModel(services.photoAttempts) }
    val camera = remember { CameraSession(context) }
    val access = remember { mutableStateOf(camera.access()) }
    // Turns true as soon as frame bytes arrive, before the model has a photo, so the screen leaves
    // the black live backdrop while recognition runs.
    val captured = remember { mutableStateOf(false) }
    // Alpha of the white flash overlay: it rests at 0, and `shoot` snaps it to 1 and then fades it
    // out.
    val flash = remember { Animatable(0f) }
    // noCamera (UI testing) takes the bundled sample instead of the camera, when the asset is there.
    val canUseSample = remember { services.flags.noCamera && CaptureModel.hasSample(context) }
    // Any denial, including one the system gives without showing a dialog, sets Denied. The
    // shutter then aborts with the permission message.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        access.value = if (granted) CameraSession.Access.Granted else CameraSession.Access.Denied
    }
    // A null uri means nothing was picked. When begin() returns false, the import is skipped.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && model.begin()) scope.launch { importPhoto(model, context, uri, scope, flash, services) }
    }
    // Keyed on Unit, so the permission request runs once per entry into composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        if (!canUseSample && access.value != CameraSession.Access.Granted) permission.launch(Manifest.permission.CAMERA)
    }
    // Back on screen, a permission granted meanwhile (e.g. in Settings) is picked up.
    LifecycleResumeEffect(Unit) {
        // This only upgrades to Granted and never downgrades, so a Denied state stays until a
        // grant is seen.
        if (camera.access() == CameraSession.Access.Granted) access.value = CameraSession.Access.Granted
        PauseOrDisposeEffectResult(this)
    }
    LifecycleStartEffect(Unit) { StopSpeechEffectResult(this, services) }
    // Live means no frame has been taken and the model holds no photo. It controls both the
    // backdrop colour and the system-bar callback.
    val live = !captured.value && model.photo == null
    // Keyed on `live`, so the callback fires on the first composition and again on every change.
    LaunchedEffect(live) { onCameraBackdropChange(live) }

    Box(
        Modifier.fillMaxSize().background(if (live) Color.Black else Tp.bg)
            .pointerInput(Unit, PointerInputLoop).testTag("capture"),
    ) {
        // The box takes the bitmap's aspect ratio, so a 1080×1440 photo gives 0.75. Cropping then
        // removes nothing, and the sticker pins line up with the image. StickerPins gets the box
        // size as dp values, not pixels.
        model.photo?.let { photo ->
            BoxWithConstraints(
                Modifier.fillMaxWidth().aspectRatio(photo.width / photo.height.toFloat()).align(Alignment.Center),
            ) {
                Image(photo, null, Modifier.fillMaxSize().testTag("capturedPhoto"), contentScale = ContentScale.Crop)
                StickerPins(
                    model.stickers, photo, Size(maxWidth.value, maxHeight.value),
                    state = { StickerPinState.NORMAL }, onTap = {},
                )
            }
        }
        // The overlay is always composed and stays invisible at alpha 0, so the flash needs no
        // extra state.
        Box(Modifier.fillMaxSize().graphicsLayer { alpha = flash.value }.background(Color.White))
        TpIconButton(
            TpIcons.Close, "关闭", onClose,
            Modifier.align(Alignment.TopStart).statusBarsPadding().padding(16.dp).testTag("captureClose"),
        )
        Column(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (val phase = model.phase) {
                // Both buttons are disabled while model.shooting is set, so no second frame can be
                // requested mid-shot.
                CaptureModel.Phase.Live -> Row(
                    Modifier.fillMaxWidth(), Arrangement.SpaceEvenly, Alignment.CenterVertically,
                ) {
                    TpIconButton(
                        TpIcons.Album, "从相册选", { picker.launch("image/*") },
                        Modifier.testTag("importPhoto"), enabled = !model.shooting,
                    )
                    TpIconButton(
                        TpIcons.Camera, "拍照",
                        ShutterAction(services, model, scope, captured, camera, canUseSample, context, access, flash),
                        Modifier.testTag("shutter"), enabled = !model.shooting,
                    )
                }
                CaptureModel.Phase.Recognizing -> CaptureScreenSingletons.lambda371976543("正在识别…")
                // complete() runs synchronously on tap. onReady gets the entry id only after
                // saveCompleted has returned.
                CaptureModel.Phase.Done -> TpButton(
                    "完成",
                    {
                        model.complete()
                        scope.launch { saveCompleted(services, model.entry); onReady(model.entry.id) }
                    },
                    Modifier.fillMaxWidth().testTag("captureDone"),
                )
                is CaptureModel.Phase.Failed -> {
                    CaptureScreenSingletons.lambda371976543(phase.message)
                    if (model.canRetry) TpButton(
                        "再试一次", { scope.launch { retrySave(model, services) } },
                        Modifier.fillMaxWidth().testTag("captureRetry"),
                    )
                }
            }
            // Retake appears in every phase except Live and Recognizing. Resetting `captured` lets
            // the screen go live again once the model has dropped its photo.
            if (model.phase != CaptureModel.Phase.Live && model.phase != CaptureModel.Phase.Recognizing) TpButton(
                "重拍", { model.retake(); captured.value = false },
                Modifier.fillMaxWidth().testTag("retake"), secondary = true,
            )
            model.hint?.let { CaptureScreenSingletons.lambda371976543(it) }
        }
    }
}

/** 取一帧：示例图，或已授权时的相机画面；拿到后闪一下再识别。 */
internal fun shutter(
    services: AppServices,
    model: CaptureModel,
    scope: CoroutineScope,
    captured: MutableState<Boolean>,
    camera: CameraSession,
    canUseSample: Boolean,
    context: Context,
    access: MutableState<CameraSession.Access>,
    flash: Animatable<Float, AnimationVector1D>,
) {
    // The attempt is claimed first, so every early exit below must end it with abort.
    if (!model.begin()) return
    if (!canUseSample && access.value != CameraSession.Access.Granted) {
        model.abort("需要相机权限才能拍照")
        return
    }
    scope.launch {
        // The camera can return null for a missed frame, and that case is reported as a missed
        // shot, not as an error.
        val bytes = if (canUseSample) CaptureModel.sampleData(context) else camera.capture()
        if (bytes == null) {
            model.abort("没拍到，再拍一张试试")
            return@launch
        }
        // Set before `shoot`, so the backdrop switches away from live at the moment of the flash.
        captured.value = true
        shoot(scope, flash, model, services, bytes)
    }
}

/** 闪光，然后识别；原图和识别结果都经 services.save 入册。 */
internal fun shoot(
    scope: CoroutineScope,
    flash: Animatable<Float, AnimationVector1D>,
    model: CaptureModel,
    services: AppServices,
    bytes: ByteArray,
) {
    // The flash runs in its own coroutine, so recognition starts without waiting for the 250 ms
    // fade.
    scope.launch { flash.snapTo(1f); flash.animateTo(0f, tween(250)) }
    val save = CaptureScreenShootSave(services)
    scope.launch { model.recognize(bytes, services.api) { entry, saved -> save(entry, saved) } }
}
