package org.lorvavex.app.ui.contacts

/**
 * Order of the contact list, identified by a stable string id.
 */
enum class ContactSort(val id: String) {
    /**
     * Renaming an id makes stored values fall back to LastSeen.
     */
    LastSeen("lastSeen"),
    Name("name");

    companion object {
        /** A value this build does not know means the default, never an error. */
        fun of(id: String?): ContactSort = entries.firstOrNull { it.id == id } ?: LastSeen
    }
}
