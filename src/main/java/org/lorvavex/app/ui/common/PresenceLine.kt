package org.lorvavex.app.ui.common

/**
 * A contact's presence line: the human label and whether the contact is online.
 */
data class PresenceLine(
    val text: String,
    val online: Boolean,
)
