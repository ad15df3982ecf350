package com.aldavia.app.speaking

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.aldavia.domain.SceneWarmup
import com.aldavia.domain.WordScore
import com.aldavia.network.ReviewLine
import com.aldavia.network.SpeakHint
import com.aldavia.network.SpeakingTurnState

// Read and write helpers for the Compose state held by the scene screens.

private fun getReviewFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setReviewFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Passes one review line on to the callback as a single-element list.
private fun sendReviewLine(push: (List<ReviewLine>) -> Unit, line: ReviewLine) = push(listOf(line))

private fun setDialogText(state: MutableState<String>, text: String) { state.value = text }

/**
 * Writing intValue stores the Int without boxing, and any composable that read this state
 * recomposes after the change.
 */
private fun setDialogIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun setWarmups(state: MutableState<List<SceneWarmup>>, value: List<SceneWarmup>) { state.value = value }

/**
 * Reading value inside a composable registers a read, so that caller recomposes whenever the turn
 * state changes.
 */
private fun readTurnState(state: State<SpeakingTurnState>): SpeakingTurnState = state.value

private fun setLiveIndex(state: MutableIntState, value: Int) { state.intValue = value }

private fun setLiveText(state: MutableState<String>, text: String) { state.value = text }

private fun setLiveInput(state: MutableState<String>, text: String) { state.value = text }

/**
 * Passing null leaves no score held, so readers see the same state as before any score was set.
 */
private fun setLiveScore(state: MutableState<WordScore?>, value: WordScore?) { state.value = value }

private fun setLiveMap(state: MutableState<Map<Any, String>>, value: Map<Any, String>) { state.value = value }

private fun setHint(state: MutableState<SpeakHint?>, value: SpeakHint?) { state.value = value }

private fun setHintIndex(state: MutableIntState, value: Int) { state.intValue = value }
