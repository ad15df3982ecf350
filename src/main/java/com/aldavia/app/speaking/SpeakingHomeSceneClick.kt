/*
 * Click handler that reports the bound scene's id to onScene.
 */
package com.aldavia.app.speaking

import com.aldavia.domain.SpeakingScene

internal class SpeakingHomeSceneClick(
    private val onScene: (String) -> Unit,
    private val scene: SpeakingScene,
) : () -> Unit {
    override fun invoke() {
        onScene(scene.id)
    }
}
