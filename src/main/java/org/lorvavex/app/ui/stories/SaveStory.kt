package org.lorvavex.app.ui.stories

import android.content.Context
import androidx.compose.runtime.MutableState
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.Story
import org.lorvavex.app.ui.stories.viewers.saveStoryToPhotos

private suspend fun saveStory(
    context: Context,
    application: AppContainer,
    current: Story,
    notice: MutableState<String?>,
) {
    // saveStoryToPhotos returns a string resource id, and the matching message is shown as the
    // notice.
    notice.value = context.getString(saveStoryToPhotos(context, application, current))
}
