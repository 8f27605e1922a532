package org.lorvavex.app.ui.stories

/**
 * Private, so only code in this file can refer to these kinds.
 */
private enum class StoryKind { Photo, Video, Text, Unknown }
