package org.lorvavex.app.ui.chat

import java.io.File

/** What reading a video found: its display size and, if one could be written, a poster frame. */
class VideoFacts(
    val width: Int,
    val height: Int,
    val poster: File?,
)
