package org.lorvavex.app.calls

/** Everything the grid needs to paint one tile. */
data class GroupTile(
    val id: String,
    val name: String,
    val avatar: String?,
    val isSelf: Boolean,
    /** Key for the tile's avatar; defaults to [id]. */
    val avatarId: String = id,
    /** Name used for the tile's avatar; defaults to [name]. */
    val avatarName: String = name,
)
