// Stands in for Android Compose's Bitmap.asImageBitmap() / ImageBitmap.asAndroidBitmap() (Android-only): copies the pixels between an android.graphics.Bitmap and a Skia-backed ImageBitmap.
package androidx.compose.ui.graphics

import android.graphics.Bitmap
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo
import java.nio.ByteBuffer
import java.nio.ByteOrder

fun Bitmap.asImageBitmap(): ImageBitmap {
    val pixels = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    // Little-endian ARGB ints are the bytes B, G, R, A.
    val bytes = ByteBuffer.allocate(pixels.size * 4).order(ByteOrder.LITTLE_ENDIAN).apply { asIntBuffer().put(pixels) }.array()
    val skia = org.jetbrains.skia.Bitmap()
    skia.allocPixels(ImageInfo(width, height, ColorType.BGRA_8888, ColorAlphaType.UNPREMUL))
    skia.installPixels(bytes)
    return skia.asComposeImageBitmap()
}

fun ImageBitmap.asAndroidBitmap(): Bitmap {
    val pixels = IntArray(width * height).also { readPixels(it) }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
}
