package org.lorvavex.app.ui.stories

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import org.lorvavex.app.data.Story

private class StoryViewerTapHandler(
    private val pressed: MutableState<Boolean>,
    private val index: MutableIntState,
    private val progress: MutableFloatState,
    private val onClose: () -> Unit,
    private val stories: MutableState<List<Story>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // With onLongPress set, even to an empty lambda, a long press ends without onTap firing,
        // so holding never changes the story.
        detectTapGestures(
            onLongPress = { },
            onPress = { offset -> handleStoryPress(pressed, offset) },
            onTap = { off ->
                // Left third of the screen goes back, the rest goes forward.
                if (off.x < size.width / 3f) {
                    // size.width is in pixels. For example, on a 1080 px wide area, taps with x
                    // below 360 go back.
                    back(index, progress)
                } else {
                    forward(onClose, index, stories)
                }
            },
        )
    }
}
