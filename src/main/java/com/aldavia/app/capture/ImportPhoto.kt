/*
 * Reads a chosen photo's bytes on the IO dispatcher and passes them to shoot with the flash and
 * model; every failure except cancellation ends in model.abort with a user-facing message.
 */
package com.aldavia.app.capture

import android.content.Context
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import com.aldavia.app.AppServices
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importPhoto(
    model: CaptureModel,
    context: Context,
    uri: Uri,
    scope: CoroutineScope,
    flash: Animatable<Float, AnimationVector1D>,
    services: AppServices,
) {
    try {
        val bytes =
            withContext(Dispatchers.IO) {
                // A null stream from the resolver gives null bytes, handled as unreadable.
                context.contentResolver.openInputStream(uri)?.let { stream -> readPhoto(stream) }
            }
        if (bytes != null) {
            shoot(scope, flash, model, services, bytes)
        } else {
            model.abort("这张照片读不出来，换一张试试")
        }
    } catch (ce: CancellationException) {
        // Rethrown so cancellation propagates; the broader Exception catch below would otherwise
        // swallow it.
        throw ce
    } catch (e: PhotoTooLarge) {
        model.abort("这张照片太大了，换一张试试")
    } catch (e: Exception) {
        model.abort("这张照片读不出来，换一张试试")
    }
}
