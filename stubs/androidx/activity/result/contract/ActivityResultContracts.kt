// Stands in for androidx.activity.result.contract (Jetpack, Android-only): the RequestPermission and GetContent contracts the screens launch.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.ActivityResultContractsRequest

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /** An answer known without launching, or null. */
    open fun getSynchronousResult(context: Context, input: I): O? = null
}

class ActivityResultContracts private constructor() {
    /** Asks for one permission; the result is whether it was granted. */
    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String) =
            Intent(ActivityResultContractsRequest.ACTION).putExtra(ActivityResultContractsRequest.PERMISSIONS, arrayOf(input))

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean =
            resultCode == Activity.RESULT_OK && intent?.getIntArrayExtra(ActivityResultContractsRequest.GRANTS)?.any { it == PackageManager.PERMISSION_GRANTED } == true

        override fun getSynchronousResult(context: Context, input: String): Boolean? =
            if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) true else null
    }

    /** Picks content of the given mime type; the result is its uri, or null when nothing was picked. */
    class GetContent : ActivityResultContract<String, Uri?>() {
        override fun createIntent(context: Context, input: String) =
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType(input)

        override fun parseResult(resultCode: Int, intent: Intent?): Uri? = intent?.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
