package org.lorvavex.app.ui.stories

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.R
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.ui.common.explain

private suspend fun setKeepOnProfile(
    application: AppContainer,
    current: Story,
    keep: Boolean,
    stories: MutableState<List<Story>>,
    context: Context,
    notice: MutableState<String?>,
) {
    // The local list is changed only after the api call succeeds. On failure keepOnProfile stays
    // as it was, and only the notice is set.
    runCatching { application.api.setStoryKeepOnProfile(current.id, keep) }
        .onSuccess {
            stories.value = stories.value.replacing(current.id) { it.copy(keepOnProfile = keep) }
        }
        .onFailure { e ->
            notice.value = e.explain(context, R.string.storyview_profile_failed)
        }
}
