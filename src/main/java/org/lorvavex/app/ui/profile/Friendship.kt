package org.lorvavex.app.ui.profile

import org.lorvavex.app.data.FriendRequest

/** The friendship relationship shown to/from this profile's owner. */
sealed interface Friendship {
    data object None : Friendship
    /**
     * Only Outgoing and Incoming carry a FriendRequest; None and Accepted hold no data.
     */
    data class Outgoing(val request: FriendRequest) : Friendship
    data class Incoming(val request: FriendRequest) : Friendship
    data object Accepted : Friendship
}
