/*
 * Binds a public channel card to the preview callback, giving a no-argument action that passes the
 * card's id.
 */
package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.PublicChannelCard

internal class ChannelRowOpenPreview(
    private val onOpenChannelPreview: (String) -> Unit,
    private val card: PublicChannelCard,
) : () -> Unit {
    override fun invoke() {
        onOpenChannelPreview(card.id)
    }
}
