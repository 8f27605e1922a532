package org.lorvavex.app.ui.chats

import org.lorvavex.app.data.PublicChannelCard

// Load state of a public channel preview card.
sealed interface PreviewCard {
    data object Missing : PreviewCard
    data object Loading : PreviewCard
    data object Failed : PreviewCard
    /**
     * Only Ready holds a card; the other states carry no data.
     */
    data class Ready(val card: PublicChannelCard) : PreviewCard
}
