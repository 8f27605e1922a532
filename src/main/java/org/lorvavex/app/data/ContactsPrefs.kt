package org.lorvavex.app.data

import android.content.Context
import androidx.core.content.edit

/**
 * Contact prefs. `syncContacts` controls the contacts sync; and `sort` persists the Contacts-screen
 * sort ([SORT_LAST_SEEN] or [SORT_NAME]).
 */
class ContactsPrefs(context: Context) {
    /**
     * applicationContext keeps this store from holding on to an Activity.
     */
    private val store = context.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /**
     * Reads true until a value has been written.
     */
    var syncContacts: Boolean
        get() = store.getBoolean(KEY_SYNC, true)
        set(value) = store.edit { putBoolean(KEY_SYNC, value) }

    /** Whether the contacts permission has already been asked for. */
    var permissionAsked: Boolean
        get() = store.getBoolean(KEY_ASKED, false)
        set(value) = store.edit { putBoolean(KEY_ASKED, value) }

    /** Contacts sort — [SORT_LAST_SEEN] or [SORT_NAME]. */
    var sort: String
        get() = store.getString(KEY_SORT, SORT_LAST_SEEN) ?: SORT_LAST_SEEN
        set(value) = store.edit { putString(KEY_SORT, value) }

    companion object {
        private const val STORE = "contacts"
        private const val KEY_SYNC = "contacts.sync"
        private const val KEY_ASKED = "contacts.permissionAsked"
        private const val KEY_SORT = "contacts.sort"
        /**
         * These strings are what sort stores; renaming one strands saved values, since the getter
         * only falls back to lastSeen when nothing is stored.
         */
        const val SORT_LAST_SEEN = "lastSeen"
        const val SORT_NAME = "name"
    }
}
