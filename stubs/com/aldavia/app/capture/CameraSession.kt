// Stand-in for the camera device behind the capture screen: a frame source that yields a JPEG once CAMERA is granted.
package com.aldavia.app.capture

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CameraSession(private val context: Context) {
    /** Camera permission as the screen knows it: not yet asked, granted, or refused. */
    enum class Access { Unknown, Granted, Denied }

    private var frames = 0

    fun access(): Access =
        if (context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) Access.Granted
        else Access.Unknown

    /** One 640x480 JPEG frame (a gradient with a disc that moves from shot to shot); null without the permission. */
    suspend fun capture(): ByteArray? = withContext(Dispatchers.IO) {
        if (access() != Access.Granted) return@withContext null
        val n = ++frames
        val image = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.paint = GradientPaint(0f, 0f, java.awt.Color(0x2E, 0x4A, 0x62), 640f, 480f, java.awt.Color(0xD9, 0xC8, 0xA9))
        g.fillRect(0, 0, 640, 480)
        g.color = java.awt.Color(0xF2, 0xF2, 0xEE)
        g.fillOval(80 + (n * 67) % 300, 120, 240, 240)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(image, "jpg", it) }.toByteArray()
    }
}
