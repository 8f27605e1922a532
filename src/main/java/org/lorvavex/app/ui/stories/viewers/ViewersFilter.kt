/*
 * Two viewer filter choices; All comes first, with ordinal 0.
 */
package org.lorvavex.app.ui.stories.viewers

enum class ViewersFilter {
  All,
  WithReactions
}
