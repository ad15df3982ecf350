package com.aldavia.app

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.lifecycle.compose.LocalLifecycleOwner
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A composable handed to ComponentActivity.setContent is hosted with the activity's locals and driven through it. */
@RunWith(RobolectricTestRunner::class)
class ComponentActivityHostTest {
    class ProbeActivity : ComponentActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContent {
                val context = LocalContext.current
                val state by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
                var open by remember { mutableStateOf(false) }
                var mic by remember { mutableStateOf("mic:?") }
                val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { mic = "mic:$it" }
                Column {
                    BasicText("${context.getString(R.string.app_name)} $state", Modifier.testTag("title"))
                    BasicText("open", Modifier.testTag("open").clickable { open = true })
                    BasicText(mic, Modifier.testTag("mic").clickable { micPermission.launch(Manifest.permission.RECORD_AUDIO) })
                    Image(painterResource(R.drawable.a8f4_avatar_cherry), null)
                    if (open) {
                        BasicText("panel", Modifier.testTag("panel"))
                        BackHandler { open = false }
                    }
                }
            }
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun hostedContentIsDrivenByClicksBackAndPermissionResults() {
        val activity = Robolectric.buildActivity(ProbeActivity::class.java).setup().get()
        runComposeUiTest {
            setContent(activity.hostContent()!!)
            settle()
            onNodeWithTag("title").assertTextEquals("AldaVia RESUMED")

            onNodeWithTag("open").performClick()
            onNodeWithTag("panel").assertExists()
            @Suppress("DEPRECATION") activity.onBackPressed()
            settle()
            onNodeWithTag("panel").assertDoesNotExist()
            assertFalse(activity.isFinishing)

            onNodeWithTag("mic").performClick()
            settle()
            val request = shadowOf(activity).lastRequestedPermission
            assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            settle()
            onNodeWithTag("mic").assertTextEquals("mic:true")

            // With no back handler left, back finishes the activity.
            @Suppress("DEPRECATION") activity.onBackPressed()
            assertTrue(activity.isFinishing)
        }
    }
}
