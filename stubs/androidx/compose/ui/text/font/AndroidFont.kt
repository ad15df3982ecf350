// Stands in for Android Compose's Font(resId) (the desktop loader cannot load resource fonts): a font whose bytes are read from the application's resources when first used.
package androidx.compose.ui.text.font

import android.app.ActivityThread

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font =
    androidx.compose.ui.text.platform.Font(
        "res:$resId",
        { ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() } },
        weight,
        style,
    )
