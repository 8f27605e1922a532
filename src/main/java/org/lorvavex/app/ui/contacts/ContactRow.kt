/*
 * Builds contact-list rows from four sources (address-book matches, server friends, search results
 * and unregistered invitees) and then merges and orders them. Every builder goes through `of`,
 * which hides presence the server did not check and precomputes a folded search key. `merge`
 * combines book entries with live friend presence and appends friends not in the book. `sorted`
 * orders by name or by a presence rank. `fold` is shared by the key and by `matches`, so queries
 * and keys are normalised the same way.
 */
package org.lorvavex.app.ui.contacts

import java.text.Collator
import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import org.lorvavex.app.data.ContactsBook
import org.lorvavex.app.data.UserBasic
import org.lorvavex.app.data.UserPresence

/**
 * One line of the contacts screen, independent of where the person came
 * from, so the row does not branch on origin.
 */
data class ContactRow(
    val id: String,
    val username: String,
    val name: String,
    val avatar: String?,
    val isOnline: Boolean,
    val lastSeen: Instant?,
    /** Whether the server was actually asked for this person. */
    val presenceKnown: Boolean,
    val isVerified: Boolean,
    /** Secondary text for the row, such as an invitee's phone. */
    val note: String? = null,
    /** Every name the row can be found by, folded and joined by newlines. */
    val searchKey: String
) {
    /**
     * The checks run in order: unchecked presence gives no status at all, and known presence
     * without a time reads as "recently".
     */
    fun status(): ContactStatus? = when {
        !presenceKnown -> null
        isOnline -> ContactStatus.Online
        lastSeen == null -> ContactStatus.Recently
        else -> ContactStatus.Seen(lastSeen)
    }

    /** Case- and accent-insensitive match against [searchKey]; a leading @ is ignored. */
    fun matches(query: String, locale: Locale): Boolean {
        // The query goes through the same `fold` as the key, so "@Émile" and "emile" are treated
        // alike.
        val needle = fold(query.removePrefix("@"), locale)
        // A blank query, or one that is only "@", matches nothing rather than everything.
        if (needle.isEmpty()) return false
        // The search key is a plain substring check across all folded names joined by newlines.
        return searchKey.contains(needle)
    }

    companion object {
        fun of(
            id: String,
            username: String,
            name: String,
            avatar: String?,
            isOnline: Boolean,
            lastSeen: Instant?,
            presenceKnown: Boolean,
            isVerified: Boolean,
            otherNames: List<String> = emptyList(),
            note: String? = null,
            locale: Locale = Locale.getDefault()
        ): ContactRow {
            // The display name comes first, then the username, then the extra names; blank entries
            // are dropped before folding.
            val fields = listOf(name, username) + otherNames
            // When presence is unknown, online is forced to false and lastSeen to null, so
            // `status` and `rank` never act on stale data.
            return ContactRow(
                id = id,
                username = username,
                name = name,
                avatar = avatar,
                isOnline = isOnline && presenceKnown,
                lastSeen = lastSeen.takeIf { presenceKnown },
                presenceKnown = presenceKnown,
                isVerified = isVerified,
                note = note,
                searchKey = fields
                    .filter { it.isNotBlank() }
                    .joinToString("\n") { fold(it, locale) }
            )
        }

        /**
         * Names and avatars from `cards` override the server's, while the server and book names
         * stay searchable through `otherNames`.
         */
        fun ofBookPerson(
            person: ContactsBook.Registered,
            presenceKnown: Boolean,
            cards: ContactNames = ContactNames.None,
            locale: Locale = Locale.getDefault()
        ): ContactRow = of(
            id = person.id,
            username = person.username,
            name = cards.name(person.id) ?: person.displayName,
            avatar = cards.avatar(person.id) ?: person.avatar,
            isOnline = person.isOnline,
            lastSeen = parseMoment(person.lastSeen),
            presenceKnown = presenceKnown,
            isVerified = person.isVerified,
            otherNames = listOf(person.serverName, person.bookName),
            locale = locale
        )

        /**
         * Presence is trusted only when the server reports it checked this friend. A blank display
         * name falls back to the username.
         */
        fun ofFriend(
            friend: UserPresence,
            cards: ContactNames = ContactNames.None,
            locale: Locale = Locale.getDefault()
        ): ContactRow {
            return of(
                id = friend.id,
                username = friend.username,
                name = cards.name(friend.id) ?: friend.displayName.ifBlank { friend.username },
                avatar = cards.avatar(friend.id) ?: friend.avatar,
                isOnline = friend.isOnline,
                lastSeen = parseMoment(friend.lastSeen),
                presenceKnown = friend.presenceChecked,
                isVerified = friend.isVerified,
                otherNames = listOf(friend.displayName),
                locale = locale
            )
        }

        /**
         * Search results carry no presence, so their status is null and they rank last.
         */
        fun ofFound(
            user: UserBasic,
            cards: ContactNames = ContactNames.None,
            locale: Locale = Locale.getDefault()
        ): ContactRow {
            return of(
                id = user.id,
                username = user.username,
                name = cards.name(user.id) ?: user.displayName.ifBlank { user.username },
                avatar = cards.avatar(user.id) ?: user.avatar,
                isOnline = false,
                lastSeen = null,
                presenceKnown = false,
                isVerified = user.isVerified,
                otherNames = listOf(user.displayName),
                locale = locale
            )
        }

        fun ofInvitee(person: ContactsBook.Other, locale: Locale = Locale.getDefault()): ContactRow {
            // A phone that already equals the name adds nothing; show the rest.
            val someoneElse = person.phones.contains(person.name).not()
            val extra = if (person.phones.size > 1) " +${person.phones.size - 1}" else ""
            val note = if (someoneElse) {
                val first = person.phones.firstOrNull() ?: ""
                first + extra
            } else {
                extra.trimStart()
            }
            return of(
                id = person.key,
                username = "",
                name = person.name,
                avatar = null,
                isOnline = false,
                lastSeen = null,
                presenceKnown = false,
                isVerified = false,
                note = note,
                locale = locale
            )
        }

        /** Server presence wins over the cached copy wherever the server checked it. */
        fun merge(
            friends: List<UserPresence>,
            book: List<ContactsBook.Registered>,
            bookIsFresh: Boolean,
            cards: ContactNames = ContactNames.None,
            locale: Locale = Locale.getDefault()
        ): List<ContactRow> {
            val live = friends.associateBy { it.id }
            // Insertion order keeps book rows first in book order, followed by friends-only rows.
            val rows = LinkedHashMap<String, ContactRow>()
            for (person in book) {
                val friend = live[person.id]
                // A server-checked friend's online flag and lastSeen replace the book copy, and
                // the result counts as known even when the book is stale.
                if (friend?.presenceChecked == true) {
                    rows[person.id] = ofBookPerson(
                        person.copy(
                            isOnline = friend.isOnline,
                            lastSeen = friend.lastSeen
                        ),
                        presenceKnown = true,
                        cards = cards,
                        locale = locale
                    )
                } else {
                    // Without a server check, the book's presence counts only when `bookIsFresh`
                    // is true.
                    rows[person.id] = ofBookPerson(person, bookIsFresh, cards, locale)
                }
            }
            // Friends the device book knows nothing about.
            for (friend in friends) {
                // A friend whose id is already in the book is skipped, so each id appears once.
                if (!rows.containsKey(friend.id)) rows[friend.id] = ofFriend(friend, cards, locale)
            }
            return rows.values.toList()
        }

        /**
         * LastSeen groups by presence first and only then by name inside
         * each group.
         */
        fun sorted(rows: List<ContactRow>, sort: ContactSort, collator: Collator): List<ContactRow> {
            // Equal names fall back to id order, so the result does not depend on the input order.
            val byName = Comparator<ContactRow> { a, b ->
                val byCollator = collator.compare(a.name, b.name)
                if (byCollator != 0) byCollator else a.id.compareTo(b.id)
            }
            return when (sort) {
                ContactSort.Name -> rows.sortedWith(byName)
                // Rank alone orders the groups. Inside the same rank, only rank 1 compares times.
                ContactSort.LastSeen -> rows.sortedWith(
                    compareBy<ContactRow> { it.rank() }
                        .thenComparator { a, b ->
                            // Within the last-seen group, most recent first.
                            if (a.rank() == 1 && a.lastSeen != b.lastSeen) {
                                // Both rows have rank 1 here, which requires a non-null lastSeen,
                                // so the `!!` operators hold. A later instant sorts first, and
                                // equal instants fall through to name order.
                                b.lastSeen!!.compareTo(a.lastSeen!!)
                            } else {
                                byName.compare(a, b)
                            }
                        }
                )
            }
        }

        /**
         * Ranks: online is 0, has a last-seen time is 1, known but timeless ("recently") is 2, and
         * unknown is 3.
         */
        private fun ContactRow.rank(): Int = when {
            isOnline -> 0
            lastSeen != null -> 1
            presenceKnown -> 2
            else -> 3
        }

        /**
         * `\p{Mn}` matches non-spacing combining marks, the accents that NFD splits off their base
         * letters.
         */
        private val COMBINING = Regex("\\p{Mn}+")

        /**
         * Strips diacritics by decomposing and dropping the combining
         * marks, then lowercases in the given locale.
         */
        fun fold(text: String, locale: Locale): String {
            // "Émile" decomposes to "E" plus a combining acute accent, then drops the accent and
            // lowercases to "emile".
            val decomposed = Normalizer.normalize(text, Normalizer.Form.NFD)
            return COMBINING.replace(decomposed, "").lowercase(locale)
        }

        /** Null when absent or not an ISO-8601 instant. */
        fun parseMoment(iso: String?): Instant? = iso?.let { runCatching { Instant.parse(it) }.getOrNull() }
    }
}
