/*
 * Wraps a public channel card so that each invocation passes the card's id to onOpenPreview.
 */
package org.lorvavex.app.ui.search

import org.lorvavex.app.data.PublicChannelCard

private class ChannelsScopePreview(
    private val onOpenPreview: (String) -> Unit,
    private val card: PublicChannelCard,
) : () -> Unit {
    override fun invoke() = onOpenPreview(card.id)
}
