package org.lorvavex.app.ui.chat

/** The sources the GIF grid can show. */
private enum class GifSource { Mine, Trending }
