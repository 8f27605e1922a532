package org.lorvavex.app.ui.stories.viewers

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.StoryViewer

@Composable
fun ViewerItemContent(
  scope: LazyItemScope,
  index: Int,
  items: List<StoryViewer>,
  app: AppContainer,
  shown: List<StoryViewer>
) {
  val viewer = items[index]
  // First and last are matched by userId against the ends of shown, not items; an empty shown
  // throws.
  ViewerRow(
    viewer = viewer,
    name = app.nameOf(viewer),
    avatar = app.contactCards.avatarUrl(viewer.userId, viewer.avatar),
    first = viewer.userId == shown.first().userId,
    last = viewer.userId == shown.last().userId
  )
}
