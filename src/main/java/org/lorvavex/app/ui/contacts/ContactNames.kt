package org.lorvavex.app.ui.contacts

/**
 * Resolves a local display name or avatar for a user id; null when unknown.
 */
interface ContactNames {
    fun name(userId: String): String?
    fun avatar(userId: String): String?

    /** Knows no names or avatars. */
    object None : ContactNames {
        // Both lookups return null for every id, so nothing is ever resolved.
        override fun name(userId: String): String? = null
        override fun avatar(userId: String): String? = null
    }
}
