package org.lorvavex.app.ui.chat

import androidx.annotation.StringRes
import org.lorvavex.app.R

/**
 * Kind of chat search: everything, media, links, files or voice.
 */
enum class SearchKind(val id: String, val tag: String, @StringRes val title: Int) {
    /**
     * All alone has an empty id; in every other kind the id equals the tag.
     */
    All("", "all", R.string.search_kind_all),
    Media("media", "media", R.string.chat_media_tab_media),
    Links("links", "links", R.string.chat_media_tab_links),
    Files("files", "files", R.string.chat_media_tab_files),
    Voice("voice", "voice", R.string.search_kind_voice),
}
