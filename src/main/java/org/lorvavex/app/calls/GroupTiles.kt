package org.lorvavex.app.calls

import org.lorvavex.app.data.User

/** The id of the local user's own tile. */
const val SELF_TILE_ID = "self"

/**
 * The local user's own tile, labelled [youLabel]. Its avatar name falls back
 * from the display name to the username to [youLabel].
 */
fun selfTile(me: User?, youLabel: String): GroupTile {
    val avatar = me?.avatar?.takeIf { it.isNotBlank() }
    // Blank values count as absent, so "  " falls through to the username, then to youLabel.
    val name = me?.displayName?.takeIf { it.isNotBlank() } ?: me?.username?.takeIf { it.isNotBlank() }
        ?: youLabel

    // The tile id is always SELF_TILE_ID, but avatarId is the user's id whenever me is known.
    return GroupTile(
        id = SELF_TILE_ID,
        name = youLabel,
        avatar = avatar,
        isSelf = true,
        avatarId = me?.id ?: SELF_TILE_ID,
        avatarName = name,
    )
}
