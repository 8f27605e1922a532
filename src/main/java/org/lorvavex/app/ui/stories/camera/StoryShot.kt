package org.lorvavex.app.ui.stories.camera

import java.io.File

/** What the story camera hands to the editor: a photo, a video, or a plain coloured background for text. */
sealed interface StoryShot {
    data class Photo(val file: File) : StoryShot
    data class Video(val file: File, val seconds: Double) : StoryShot
    data class Background(val color: String = "#1C1A16") : StoryShot
}
