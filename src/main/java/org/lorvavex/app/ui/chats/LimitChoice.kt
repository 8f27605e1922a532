package org.lorvavex.app.ui.chats

/** A limit picked either by its stop [Stop.index] or as an exact [Exact.count]. */
internal sealed interface LimitChoice {
    data class Stop(val index: Int) : LimitChoice
    /**
     * The count is kept exactly as given; nothing here checks its range.
     */
    data class Exact(val count: Int) : LimitChoice
}
