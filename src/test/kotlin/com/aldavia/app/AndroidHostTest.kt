package com.aldavia.app

import android.graphics.BitmapFactory
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import com.aldavia.designsystem.R as DesignR

/** The application starts from the manifest, and R.java's ids reach the resources aapt built. */
@RunWith(RobolectricTestRunner::class)
class AndroidHostTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun manifestAndResourcesByRJavaIds() {
        assertTrue(app is AldaViaApp)
        assertEquals("com.aldavia.app", app.packageName)
        assertEquals(R.style.Theme_AldaVia, app.applicationInfo.theme)
        assertEquals(R.mipmap.ic_launcher, app.applicationInfo.icon)
        assertEquals("AldaVia", app.getString(R.string.app_name))

        val res = app.resources
        assertTrue(res.openRawResource(R.raw.privacy_policy).reader().readText().startsWith("AldaVia 隐私政策"))
        assertTrue(res.openRawResource(R.raw.aldavia_ca).reader().readText().startsWith("-----BEGIN CERTIFICATE-----"))
        assertEquals("RIFF", String(res.openRawResource(R.raw.cherry).readNBytes(4)))
        for (id in listOf(R.drawable.a8f4_cover_cafe_1, DesignR.drawable.ic_chevron_left)) {
            assertEquals(16, BitmapFactory.decodeResource(res, id).width)
        }
        assertArrayEquals(byteArrayOf(0, 1, 0, 0), res.openRawResource(DesignR.font.lora_medium).readNBytes(4))
        assertArrayEquals(byteArrayOf(-1, -40), app.assets.open("sample-bowl.jpg").readNBytes(2))
    }

    @Test
    fun shareProviderServesFilesUnderCacheShare() {
        val file = File(app.cacheDir, "share/poster.jpg").apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(1, 2, 3)) }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.share", file)
        assertEquals("content://com.aldavia.app.share/share/poster.jpg", uri.toString())
        assertArrayEquals(byteArrayOf(1, 2, 3), app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })
    }
}
