/*
 * Turns camera or picked image bytes into an upright, size-bounded bitmap and encodes bitmaps as
 * JPEG. orientedBitmap first reads only the bounds to pick a power-of-two sample size. It then
 * decodes, applies the EXIF rotation or mirror, and uses `scaled` for the exact long edge.
 */
package com.aldavia.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

/** Photo preparation: decode upright and bounded, then JPEG. */
object ImagePrep {
    /** Decodes [data], turns it upright by its EXIF orientation and fits its long edge to [longEdge]; null if undecodable. */
    fun orientedBitmap(data: ByteArray, longEdge: Int): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(data, 0, data.size, bounds)
        // A header that does not decode stops here, before any pixel allocation.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
        // Power-of-two subsampling while the decoded long edge stays at or above longEdge.
        var sample = 1
        // Example for 4000×3000 with longEdge 1024: at sample 2, 4000/4=1000 is below 1024, so the
        // loop stops there and the image decodes to about 2000×1500. `scaled` then brings it to
        // 1024×768.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= longEdge) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(data, 0, data.size, BitmapFactory.Options().apply { inSampleSize = sample })
            ?: return null
        // Only an IOException is caught, and an unreadable EXIF block is treated as normal
        // orientation.
        val orientation = try {
            ExifInterface(data.inputStream()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        val matrix = Matrix()
        when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            // Transpose is a 90° rotation followed by a horizontal mirror. Transverse does the
            // same with 270°.
            ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.postRotate(90f); matrix.postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.postRotate(270f); matrix.postScale(-1f, 1f) }
        }
        val upright = if (matrix.isIdentity) decoded
        else Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true).also {
            // createBitmap can return its input unchanged, so the source is recycled only when a
            // new bitmap was made.
            if (it !== decoded) decoded.recycle()
        }
        return scaled(upright, longEdge)
    }

    /** [bitmap] with its long edge at most [longEdge], keeping the aspect ratio. */
    fun scaled(bitmap: Bitmap, longEdge: Int): Bitmap {
        val edge = max(bitmap.width, bitmap.height)
        // A bitmap already within bounds is returned as the same instance, not a copy.
        if (edge <= longEdge) return bitmap
        val ratio = longEdge.toFloat() / edge
        return Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).roundToInt().coerceAtLeast(1),
            (bitmap.height * ratio).roundToInt().coerceAtLeast(1),
            true,
        )
    }

    /**
     * A failed compress throws IOException and does not return partial bytes.
     */
    fun jpeg(bitmap: Bitmap, quality: Int = 85): ByteArray = ByteArrayOutputStream().also {
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it)) throw IOException("JPEG 编码失败")
    }.toByteArray()
}
