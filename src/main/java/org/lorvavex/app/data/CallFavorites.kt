package org.lorvavex.app.data

import android.content.Context

/**
 * Per-account store for starred calls and how far the missed-call badge has
 * been read. Keyed on the account id so accounts on a shared device stay apart.
 */
class CallFavorites(context: Context) {
    private val store = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    fun load(owner: String): Set<String> {
        // A blank owner maps to no key, so nothing is read.
        if (owner.isBlank()) return emptySet()
        return store.getStringSet(favoritesKey(owner), emptySet()).orEmpty().toSet()
    }

    /** Favorites after flipping one id, persisted and returned. */
    fun toggle(userId: String, owner: String): Set<String> {
        // Blank ids write nothing, and the stored set comes back as is.
        if (owner.isBlank() || userId.isBlank()) return load(owner)
        val current = load(owner)
        // Present ids are removed and absent ones added.
        val next = if (userId in current) current - userId else current + userId
        store.edit().putStringSet(favoritesKey(owner), next).apply()
        return next
    }

    /** Epoch milliseconds up to which missed calls count as seen. */
    fun missedSeenAt(owner: String): Long {
        if (owner.isBlank()) return 0L
        return store.getLong(seenKey(owner), 0L)
    }

    fun setMissedSeenAt(owner: String, millis: Long) {
        // Only moves forward: an equal or earlier time is ignored, so the seen mark never goes
        // back.
        if (owner.isBlank() || millis <= missedSeenAt(owner)) return
        store.edit().putLong(seenKey(owner), millis).apply()
    }

    /** Clear everything stored for an account. */
    fun forget(owner: String) {
        if (owner.isBlank()) return
        store.edit().remove(favoritesKey(owner)).remove(seenKey(owner)).apply()
    }

    private fun favoritesKey(owner: String) = "calls.favorites.$owner"
    private fun seenKey(owner: String) = "calls.missedSeenAt.$owner"

    private companion object {
        const val STORE = "calls"
    }
}
