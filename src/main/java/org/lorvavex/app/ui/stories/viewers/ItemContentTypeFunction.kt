/*
 * Adapts a per-viewer content-type lambda to index lookups; an out-of-range index throws.
 */
package org.lorvavex.app.ui.stories.viewers

import org.lorvavex.app.data.StoryViewer

class ItemContentTypeFunction(
  private val contentType: (StoryViewer) -> Any?,
  private val items: List<StoryViewer>
) : (Int) -> Any? {
  override fun invoke(index: Int) = contentType(items[index])
}
