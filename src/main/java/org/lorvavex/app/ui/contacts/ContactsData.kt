package org.lorvavex.app.ui.contacts

import android.content.Context

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow

import org.lorvavex.app.data.AppContainer
import org.lorvavex.app.data.ContactCardsStore
import org.lorvavex.app.data.ContactsBook
import org.lorvavex.app.data.ContactsPrefs
import org.lorvavex.app.ui.friends.FriendsStore

/**
 * The contact feature as a whole, for the screens that show parts of it.
 *
 * One instance per [AppContainer], shared by every screen through [of].
 */
class ContactsData private constructor(private val app: AppContainer) {

    val prefs = ContactsPrefs(app.appContext)

    /** Resolves names and avatars through [cards]. */
    val names: ContactNames =
        object : ContactNames {
            // Reads [cards] on each call, so resets and loads show up at once.
            override fun name(userId: String) = cards.name(userId)
            override fun avatar(userId: String) = cards.avatar(userId)
        }

    val book: ContactsBook get() = app.book

    val cards: ContactCardsStore get() = app.contactCards

    val friends: FriendsStore get() = app.friends

    val bookState: StateFlow<ContactsBook.State> get() = book.state

    var owner = ""
        private set
    private var watching = false

    /**
     * Points the store at whoever is signed in, before anything is shown or
     * fetched. Returns the user id.
     */
    suspend fun start(): String {
        // With nobody signed in this is "", which equals the initial owner, so nothing is reset.
        val userId = app.tokens.currentUserId().orEmpty()
        // Returning early keeps the same account's data instead of resetting it, but still makes
        // sure the sign-out watcher is running.
        if (userId == owner) return userId.also { watch() }

        owner = userId
        // Resets come before restore so the previous account's data is never shown under the new
        // one.
        friends.reset()
        cards.reset()
        book.restore(userId)
        // Loads the cards in the background without holding up the caller.
        app.scope.launch {
            cards.load()
        }
        watch()
        return userId
    }

    /**
     * Brings the in-memory list up to date with the book if it is older than
     * [maxAgeMs]. Without read access or with syncing switched off, the book's
     * contents are discarded instead.
     */
    suspend fun refresh(canRead: Boolean, maxAgeMs: Long = DEFAULT_MAX_AGE_MS) {
        if (canRead && prefs.syncContacts) book.refreshIfStale(owner, maxAgeMs)
        else book.discard()
    }

    /**
     * Reads the phone book now, regardless of its age. Without read access or
     * with syncing switched off, the book's contents are discarded instead.
     */
    suspend fun sync(canRead: Boolean) {
        if (canRead && prefs.syncContacts) book.sync(owner)
        else book.discard()
    }

    suspend fun loadFriends(context: Context) = friends.load(context)

    /**
     * On sign-out, forgets the old account's friends, cards and book. Started
     * only once.
     */
    private fun watch() {
        if (watching) return
        // Set before launching, so a repeated call never starts a second collector.
        watching = true
        app.scope.launch {
            app.loggedOut.collect { if (it) {
                // Read before it is cleared, so the book knows whose data to forget.
                val signingOut = owner
                // Clearing owner means a later start() with the same user no longer matches and
                // reloads everything.
                owner = ""
                friends.reset()
                cards.reset()
                book.forget(signingOut)
            } }
        }
    }

    companion object {
        /**
         * 10 × 60,000 ms = 600,000 ms, ten minutes.
         */
        const val DEFAULT_MAX_AGE_MS = 10 * 60_000L

        /**
         * 60,000 ms, one minute.
         */
        const val SCREEN_MAX_AGE_MS = 60_000L

        /** The instance for the current [AppContainer]. */
        private var current: ContactsData? = null

        /** Returns the shared instance for [app], creating it if the container changed. */
        fun of(app: AppContainer): ContactsData =
            current?.takeIf { it.app === app } ?: ContactsData(app).also { current = it }
    }
}
