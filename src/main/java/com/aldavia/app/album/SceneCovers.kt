/*
 * Maps each photo scene to a fixed list of bundled drawable ids and renders one of them as a
 * cropped, undescribed image. DefaultScenePhoto asks sceneCovers for the scene's list, then picks
 * an entry by index modulo its length, so a caller can pass a growing counter to cycle through the
 * covers.
 */
package com.aldavia.app.album

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource

import com.aldavia.app.R
import com.aldavia.domain.PhotoScene

/** Returns the drawable ids of the default cover images for the given scene. */
fun sceneCovers(scene: PhotoScene): List<Int> = when (scene) {
    // No else branch is present, so this when must cover every PhotoScene value; a new scene needs
    // its own list here.
    PhotoScene.FOOD -> listOf(
        R.drawable.a8f4_cover_food_1, R.drawable.a8f4_cover_food_2,
    )
    PhotoScene.HOME -> listOf(
        R.drawable.a8f4_cover_home_1, R.drawable.a8f4_cover_home_2, R.drawable.a8f4_cover_home_3,
    )
    PhotoScene.CAFE -> listOf(
        R.drawable.a8f4_cover_cafe_1, R.drawable.a8f4_cover_cafe_2, R.drawable.a8f4_cover_cafe_3,
    )
    PhotoScene.TRAVEL -> listOf(
        R.drawable.a8f4_cover_travel_1, R.drawable.a8f4_cover_travel_2,
    )
    PhotoScene.DESK -> listOf(
        R.drawable.a8f4_cover_desk_1, R.drawable.a8f4_cover_desk_2,
    )
    PhotoScene.GYM -> listOf(
        R.drawable.a8f4_cover_gym_1, R.drawable.a8f4_cover_gym_2, R.drawable.a8f4_cover_gym_3,
    )
    PhotoScene.SUPERMARKET -> listOf(
        R.drawable.a8f4_cover_supermarket_1, R.drawable.a8f4_cover_supermarket_2,
        R.drawable.a8f4_cover_supermarket_3,
    )
    PhotoScene.AIRPORT -> listOf(
        R.drawable.a8f4_cover_airport_1, R.drawable.a8f4_cover_airport_2,
        R.drawable.a8f4_cover_airport_3,
    )
    // Each branch holds two or three ids, so no list is empty and the modulo below never divides
    // by zero.
    PhotoScene.OTHER -> listOf(
        R.drawable.a8f4_cover_others_1, R.drawable.a8f4_cover_others_2,
    )
}

/** Shows one of the scene's default covers, picked by index and wrapping around the available covers. */
@Composable
fun DefaultScenePhoto(
    scene: PhotoScene,
    index: Int = 0,
    modifier: Modifier = Modifier,
) {
    // For HOME's three covers, index 4 gives 4 % 3 = 1, the second cover; index must be zero or
    // more, since Kotlin's % keeps the sign of the left operand.
    val covers = sceneCovers(scene)
    Image(
        painter = painterResource(covers[index % covers.size]),
        contentDescription = null,
        modifier = modifier,
        contentScale = ContentScale.Crop,
    )
}
