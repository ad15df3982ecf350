// Stands in for androidx.activity.compose.rememberLauncherForActivityResult (Jetpack, Android-only): launches go through the activity's own permission request and activity-result calls.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    fun launch(input: I) {
        // A known answer reaches onResult at once, inside launch; the library posts it to the main
        // thread instead.
        contract.getSynchronousResult(activity, input)?.let { return onResult(it) }
        activity.launchForResult(contract.createIntent(activity, input)) { code, data -> onResult(contract.parseResult(code, data)) }
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val currentOnResult by rememberUpdatedState(onResult)
    val activity = (LocalActivity.current ?: LocalContext.current) as ComponentActivity
    return remember(activity, contract) { ManagedActivityResultLauncher(activity, contract) { currentOnResult(it) } }
}
