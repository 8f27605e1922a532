package org.lorvavex.app.ui.stories

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import androidx.lifecycle.Lifecycle
import org.lorvavex.app.calls.CallState
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.User
import org.lorvavex.app.ui.stories.viewers.StoriesConfigStore
import org.lorvavex.app.ui.stories.viewers.StorySpeed

private fun setViewerStories(state: MutableState<List<Story>>, stories: List<Story>) {

    state.value = stories

}

/**
 * Writes through intValue, which avoids boxing the Int as a generic value write would.
 */
private fun setViewerIntValue(state: MutableIntState, value: Int) {

    state.intValue = value

}

/**
 * Writes through floatValue, which avoids boxing the Float.
 */
private fun setViewerFloatValue(state: MutableFloatState, value: Float) {

    state.floatValue = value

}

private fun setViewerRect(state: MutableState<Rect>, rect: Rect) {

    state.value = rect

}

private fun setViewerSpeed(state: MutableState<StorySpeed>, speed: StorySpeed) {

    state.value = speed

}

private fun setViewerString(state: MutableState<String>, value: String) {

    state.value = value

}

/**
 * Returns the lambda held at call time. Reading value inside composition subscribes that scope, so
 * it recomposes when the callback is swapped.
 */
private fun headerCallback(state: State<() -> Unit>): () -> Unit = state.value

/**
 * Only ever stores a non-null Failed upload; this helper cannot clear the state back to null.
 */
private fun setBarFailedUpload(state: MutableState<StoryUpload.Failed?>, failed: StoryUpload.Failed) {

    state.value = failed

}

private fun barUpload(state: State<StoryUpload?>): StoryUpload? = state.value

private fun videoFlag(state: State<Boolean>): Boolean = state.value

private fun videoFloatCallback(state: State<(Float) -> Unit>): (Float) -> Unit = state.value

private fun videoFirstCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun videoSecondCallback(state: State<() -> Unit>): () -> Unit = state.value

private fun viewerUser(state: State<User?>): User? = state.value

private fun viewerAbilities(state: State<StoriesConfigStore.Abilities?>): StoriesConfigStore.Abilities? = state.value

private fun viewerCallState(state: State<CallState>): CallState = state.value

private fun viewerFlag(state: State<Boolean>): Boolean = state.value

private fun viewerLifecycleState(state: State<Lifecycle.State>): Lifecycle.State = state.value

private fun viewerSecondFlag(state: State<Boolean>): Boolean = state.value
