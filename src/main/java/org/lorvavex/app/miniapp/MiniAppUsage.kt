package org.lorvavex.app.miniapp

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

import org.lorvavex.app.data.MiniAppCard

/** In-process usage beacon: emits a card each time it is opened, so collectors can record
 *  usage. A missed beacon (full buffer) is simply dropped. */
object MiniAppUsage {
    /**
     * tryEmit never suspends. Up to 8 cards wait for slow collectors, and with no collectors a
     * card is discarded because there is no replay.
     */
    private val _opened = MutableSharedFlow<MiniAppCard>(extraBufferCapacity = 8)
    val opened: SharedFlow<MiniAppCard> = _opened.asSharedFlow()

    /** Emit a card's usage beacon; invalid cards are ignored. */
    fun opened(card: MiniAppCard) {
        if (card.valid) _opened.tryEmit(card)
    }
}
