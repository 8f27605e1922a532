/*
 * Two viewer sort orders; Newest comes first, with ordinal 0.
 */
package org.lorvavex.app.ui.stories.viewers

enum class ViewersSort {
  Newest,
  Reactions
}
