package org.lorvavex.app.ui.stories.editor

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextMeasurer
import org.lorvavex.app.data.PendingStory

/** Build the finished story, clear the building flag and hand the story to onReady. */
internal suspend fun storyBuildAndReady(
    state: StoryEditorState,
    context: Context,
    measurer: TextMeasurer,
    onReady: (PendingStory) -> Unit,
    building: MutableState<Boolean>
) {
    val story = state.build(context, measurer)
    // The flag is cleared before onReady runs; if build throws, it stays set and onReady is never
    // called.
    building.value = false
    onReady(story)
}
