package org.lorvavex.app.ui.newchat

import java.util.Locale

import org.lorvavex.app.data.ContactsBook

/**
 * Searching the phone book. Pure and Android-free, like [ContactIndex] (which
 * handles the Fblack users).
 *
 * Phone numbers are part of a name, as far as the search is concerned: a contact
 * is found by typing the digits of one of its numbers.
 */
internal object BookFilter {

    /**
     * A blank query returns the list itself, unfiltered. Name and server name match the lowered
     * query as typed.
     */
    fun registered(people: List<ContactsBook.Registered>, query: String): List<ContactsBook.Registered> {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return people
        // A query of just "@" leaves the handle empty, so the username test is skipped rather than
        // matching everyone.
        val handle = q.removePrefix("@")
        return people.filter { p ->
            // The handle matches with or without its leading @.
            p.displayName.lowercase().contains(q) ||
                p.serverName.lowercase().contains(q) ||
                (handle.isNotEmpty() && p.username.lowercase().contains(handle))
        }
    }

    fun others(people: List<ContactsBook.Other>, query: String): List<ContactsBook.Other> {
        val q = query.trim()
        if (q.isEmpty()) return people
        val lower = q.lowercase()
        // Only digits count, so "+1 (555)" searches for "1555" whatever formatting the stored
        // number has. A query without digits skips phones, since an empty string is contained in
        // every number.
        val digits = q.filter { it.isDigit() }
        return people.filter { p ->
            p.name.lowercase().contains(lower) ||
                (digits.isNotEmpty() && p.phones.any { ph -> ph.filter { it.isDigit() }.contains(digits) })
        }
    }
}
