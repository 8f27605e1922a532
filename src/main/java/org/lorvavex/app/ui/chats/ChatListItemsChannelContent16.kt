package org.lorvavex.app.ui.chats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.lorvavex.app.data.PublicChannelCard

// Row content for one public channel card.
fun ChatListItemsChannelContent16(
    items: List<Any?>,
    onOpenChannelPreview: (String) -> Unit,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val card = items[index] as PublicChannelCard
    PublicChannelRow(
        card,
        remember(onOpenChannelPreview, card) { ChannelRowOpenPreview(onOpenChannelPreview, card) },
    )
}
