package com.aldavia.app

import android.content.Intent

/**
 * Screenshot and test affordances opted into via launch extras. Unless `debug` is
 * set, the extras are ignored and the defaults are used. A scene extra that is not
 * in [AppBackend.mockScenes] falls back to the default scene.
 */
data class AppFlags(
    val mockScene: String = "bowl",
    val uiTesting: Boolean = false,
    val demoDiary: Boolean = false,
    val noCamera: Boolean = false,
) {
    companion object {
        fun from(intent: Intent?, debug: Boolean = false): AppFlags {
            // Without debug the extras are never read, so an ordinary launch always gets the
            // defaults.
            if (!debug || intent == null) return AppFlags()
            // With mockScenes empty, every scene extra falls back to "bowl".
            val scene = intent.getStringExtra("mockScene")
                ?.takeIf { it in AppBackend.mockScenes } ?: "bowl"
            // Reused below: UI testing forces noCamera on, whatever the noCamera extra says.
            val uiTesting = intent.getBooleanExtra("uiTesting", false)
            return AppFlags(
                mockScene = scene,
                uiTesting = uiTesting,
                demoDiary = intent.getBooleanExtra("demoDiary", false),
                noCamera = uiTesting || intent.getBooleanExtra("noCamera", false),
            )
        }
    }
}
