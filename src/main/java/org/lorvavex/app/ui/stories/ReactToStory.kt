package org.lorvavex.app.ui.stories

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.ui.common.explain

private suspend fun reactToStory(
    application: AppContainer,
    story: Story,
    emoji: String,
    stories: MutableState<List<Story>>,
    context: Context,
    previous: String,
    notice: MutableState<String?>,
) {
    // On success the reaction returned by the api is stored. On failure it is set back to
    // previous, and a notice is shown.
    runCatching { application.api.reactToStory(story.id, emoji) }
        .onSuccess { reacted -> stories.value = stories.value.replacing(story.id) { it.copy(reaction = reacted) } }
        .onFailure { e ->
            stories.value = stories.value.replacing(story.id) { it.copy(reaction = previous) }
            notice.value = e.explain(context, R.string.storyview_react_failed)
        }
}
