/*
 * Chat panel tabs, each holding a string resource id for its title.
 */
package org.lorvavex.app.ui.chat

import org.lorvavex.app.R

internal enum class PanelTab(
    val title: Int,
) {
    Gif(R.string.stickers_tab_gif),
    Stickers(R.string.stickers_title),
    Emoji(R.string.chat_emoji),
}
