package org.lorvavex.app.ui.profile

import androidx.annotation.StringRes
import org.lorvavex.app.R

/** The top-level media tabs: media, files and links. */
enum class MediaTab(val kind: String, @StringRes val title: Int) {
    /**
     * kind is a fixed lowercase key, separate from the localized title.
     */
    Media("media", R.string.chat_media_tab_media),
    Files("files", R.string.chat_media_tab_files),
    Links("links", R.string.chat_media_tab_links),
}
