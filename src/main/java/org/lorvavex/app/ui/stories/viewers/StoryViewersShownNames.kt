package org.lorvavex.app.ui.stories.viewers

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.StoryViewer

/** Имя зрителя берём тем же `nameOf`,
 * что и у строк списка. */
fun shownNameOf(app: AppContainer)
  : (StoryViewer) -> String
  = { app.contactCards.displayName(it.userId, it.displayName.ifBlank { it.username }) }
