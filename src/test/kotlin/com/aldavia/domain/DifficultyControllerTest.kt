/*
 * Folds a sequence of signals (1, 0 or -1) through DifficultyController.next from a chosen
 * DifficultyState, using the run helper. Then checks the calibration and post-calibration level
 * rules, and the separate slow test on learner text.
 */
package com.aldavia.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DifficultyControllerTest {
    private fun run(start: DifficultyState, vararg signals: Int) =
        signals.fold(start) { state, s -> DifficultyController.next(state, s) }

    @Test fun calibrationFollowsEverySignalForThreeRounds() {
        val calibrated = run(DifficultyState(), 1, 1, 1)
        // Three 1s during calibration end at level 5, with calibrationRounds counted up to 3.
        assertEquals(5, calibrated.level)
        assertEquals(3, calibrated.calibrationRounds)
        // A -1 at level 1 stays at 1, even during calibration.
        assertEquals(1, run(DifficultyState(level = 1), -1).level)
    }

    @Test fun afterCalibrationTwoDropsLowerAndFourOfFiveRaiseWithACooldown() {
        val ready = DifficultyState(level = 3, calibrationRounds = 3)
        // With calibration done, two -1s lower level 3 to 2. The leading 0 does not stop them
        // counting.
        val lowered = run(ready, 0, -1, -1)
        assertEquals(2, lowered.level)
        // Within five rounds of a change nothing moves, even on more drops.
        assertEquals(2, run(lowered, -1, -1, -1, -1).level)
        // Five more drops lower it again, where four did not.
        assertEquals(1, run(lowered, -1, -1, -1, -1, -1).level)
        // Four 1s in five rounds raise the level from 3 to 4.
        assertEquals(4, run(ready, 1, 1, 0, 1, 1).level)
        // Three 1s in five rounds leave it at 3.
        assertEquals(3, run(ready, 1, 1, 0, 0, 1).level)
    }

    @Test fun slowWhenTheLearnerIsLostOrSpeaksOnlyChinese() {
        // Mixed Chinese and English text that the test treats as the learner being lost counts as
        // slow. So does a line in Chinese only, while a single English word in a Chinese line does
        // not.
        assertTrue(DifficultyController.slow("我听不懂 sorry"))
        assertTrue(DifficultyController.slow("我想去机场"))
        assertFalse(DifficultyController.slow("我想去 airport"))
    }
}
