package org.lorvavex.app.ui.bots.groups

/** Editable admin flag and rights set. */
internal data class RightsDraft(
    val admin: Boolean,
    val rights: Set<String>,
)
