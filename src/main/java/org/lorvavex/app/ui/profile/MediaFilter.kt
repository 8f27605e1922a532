package org.lorvavex.app.ui.profile

import androidx.annotation.StringRes
import org.lorvavex.app.R
import org.lorvavex.app.data.MediaItem

/** The media-tab sub-filter: which media items are kept. */
enum class MediaFilter(@StringRes val title: Int, val tag: String) {
    All(R.string.profile_media_all, "all"),
    Photo(R.string.profile_media_photo, "photo"),
    Video(R.string.profile_media_video, "video"),
    Gif(R.string.profile_media_gif, "gif");

    /** Whether [item] belongs in this filter bucket. */
    fun keeps(item: MediaItem): Boolean = when (this) {
        All -> true
        // A GIF that is also a picture goes to Gif, never Photo, so those two buckets never
        // overlap.
        Photo -> item.isPicture() && !item.isGif()
        Video -> item.isClip()
        Gif -> item.isGif()
    }
}
