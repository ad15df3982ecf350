// Stands in for androidx.core.app.ActivityCompat (Jetpack, Android-only): the permission-rationale question asked of the Activity.
package androidx.core.app

import android.app.Activity

object ActivityCompat {
    @JvmStatic
    fun shouldShowRequestPermissionRationale(activity: Activity, permission: String): Boolean =
        activity.shouldShowRequestPermissionRationale(permission)
}
