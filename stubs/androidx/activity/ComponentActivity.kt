// Stands in for androidx.activity.ComponentActivity (Jetpack, Android-only): an Activity that is a LifecycleOwner, keeps its Compose content for the host and serves back presses and result launchers.
package androidx.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

open class ComponentActivity : Activity(), LifecycleOwner {
    // Compose under the desktop test API runs on the AWT thread, so the registry skips the main-thread check.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry

    internal val content = mutableStateOf<(@Composable () -> Unit)?>(null)

    /** Back callbacks, newest last; BackHandler adds and removes them. */
    internal val backCallbacks = CopyOnWriteArrayList<BackCallback>()

    private val nextRequest = AtomicInteger()
    private val pendingResults = ConcurrentHashMap<Int, (Int, Intent?) -> Unit>()

    /** The content given to setContent, with the Android locals this activity provides; null before setContent. */
    fun hostContent(): (@Composable () -> Unit)? = content.value?.let { body ->
        {
            CompositionLocalProvider(
                LocalContext provides this,
                LocalActivity provides this,
                LocalLifecycleOwner provides this,
            ) { content.value?.invoke() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        super.onDestroy()
    }

    @Deprecated("Deprecated in Android")
    override fun onBackPressed() {
        val callback = backCallbacks.lastOrNull { it.enabled }
        if (callback != null) callback.onBack() else @Suppress("DEPRECATION") super.onBackPressed()
    }

    /** Starts [intent] for a result, or asks for permissions when it is a permission request; [onResult] gets the answer. */
    internal fun launchForResult(intent: Intent, onResult: (Int, Intent?) -> Unit) = runOnUiThread {
        val code = nextRequest.incrementAndGet()
        pendingResults[code] = onResult
        if (intent.action == ActivityResultContractsRequest.ACTION) {
            requestPermissions(intent.getStringArrayExtra(ActivityResultContractsRequest.PERMISSIONS)!!, code)
        } else {
            startActivityForResult(intent, code)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val onResult = pendingResults.remove(requestCode)
            ?: return super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onResult(
            RESULT_OK,
            Intent(ActivityResultContractsRequest.ACTION)
                .putExtra(ActivityResultContractsRequest.PERMISSIONS, permissions)
                .putExtra(ActivityResultContractsRequest.GRANTS, grantResults),
        )
    }

    @Deprecated("Deprecated in Android")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pendingResults.remove(requestCode)?.invoke(resultCode, data)
            ?: @Suppress("DEPRECATION") super.onActivityResult(requestCode, resultCode, data)
    }

    internal class BackCallback(@Volatile var enabled: Boolean, val onBack: () -> Unit)
}

/** The intent form of a permission request, as the RequestPermission contract writes and reads it. */
internal object ActivityResultContractsRequest {
    const val ACTION = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
    const val PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
    const val GRANTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
}
