/*
 * Fetches a story's viewers and stores them, deduplicated, in Compose state. The public function
 * only forwards to the private loader, which clears the previous error before each request.
 */
package org.lorvavex.app.ui.stories.viewers

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.data.StoryViewer
import org.lorvavex.app.R
import org.lorvavex.app.ui.common.explain

suspend fun loadStoryViewers(
    failure: MutableState<String?>,
    app: AppContainer,
    story: Story,
    viewers: MutableState<List<StoryViewer>>,
    context: Context,
) = loadViewers(failure, app, story, viewers, context)

/** Fetch the viewers of [story]; a failure is reported only while nothing has loaded yet. */
private suspend fun loadViewers(
    failure: MutableState<String?>,
    app: AppContainer,
    story: Story,
    viewers: MutableState<List<StoryViewer>>,
    context: Context,
) {
    failure.value = null
    // A failure leaves any earlier list in place and sets an error only when that list is empty.
    runCatching { app.api.storyViewers(story.id) }
        .onSuccess { viewers.value = StoryViewers.dedup(it) }
        .onFailure { if (viewers.value.isEmpty()) failure.value = it.explain(context, R.string.storyview_viewers_failed) }
}
