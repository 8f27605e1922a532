package org.lorvavex.app.ui.chat

/** The sources the GIF grid can show. */
enum class GifSource { Mine, Trending }
