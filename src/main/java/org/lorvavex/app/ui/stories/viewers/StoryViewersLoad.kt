package org.lorvavex.app.ui.stories.viewers

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.StoryViewer

/**
 * Passes every argument through unchanged to loadViewers.
 */
suspend fun loadStoryViewers(
    failure: MutableState<String?>,
    app: AppContainer,
    story: Story,
    viewers: MutableState<List<StoryViewer>>,
    context: Context,
) = loadViewers(failure, app, story, viewers, context)
