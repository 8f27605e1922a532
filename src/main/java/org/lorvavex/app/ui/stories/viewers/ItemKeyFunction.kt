/*
 * Maps a list index to the key of the viewer at that position.
 */
package org.lorvavex.app.ui.stories.viewers

import org.lorvavex.app.data.StoryViewer

class ItemKeyFunction(
  private val key: (StoryViewer) -> Any,
  private val items: List<StoryViewer>
) : (Int) -> Any {
  override fun invoke(index: Int) = key(items[index])
}
