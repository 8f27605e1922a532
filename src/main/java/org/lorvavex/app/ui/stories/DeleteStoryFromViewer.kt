/*
 * Deletes one story through the API and, only after the call succeeds, drops every story with that
 * id from the shared list; a failure leaves the list unchanged and sets the notice.
 */
package org.lorvavex.app.ui.stories

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.ui.common.explain

internal suspend fun deleteStoryFromViewer(
    container: AppContainer,
    story: Story,
    stories: MutableState<List<Story>>,
    context: Context,
    notice: MutableState<String>
) {
    runCatching { container.api.deleteStory(story.id) }
        .onSuccess { stories.value = stories.value.filterNot { it.id == story.id } }
        .onFailure { notice.value = it.explain(context, R.string.storyview_delete_failed) }
}
