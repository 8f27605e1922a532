/*
 * Checks the pure rules behind the people screens under Robolectric with a bare Application:
 * ScannedLink parsing of scanned text, ContactRow ordering by last seen or by name, and ContactRow
 * text matching. All rows come from one helper with defaults, so each case sets only the fields it
 * tests.
 */
package org.lorvavex.app.ui.contacts

import android.app.Application
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.text.Collator
import java.time.Instant
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lorvavex.app.ui.qr.ScannedLink
import org.robolectric.annotation.Config

/** The rules the people screens rest on: scanned links, contact sort and match. */
@RunWith(AndroidJUnit4::class)
@Config(application = Application::class)
class PeopleRulesTest {
    /**
     * Builds a known, offline row with no last-seen time unless told otherwise. The id also fills
     * the second argument, and seen is parsed as an ISO-8601 instant.
     */
    private fun row(id: String, name: String, online: Boolean = false, seen: String? = null, known: Boolean = true) =
        ContactRow.of(id, id, name, null, online, seen?.let(Instant::parse), known, false)

    /**
     * Surrounding whitespace is trimmed, and the app scheme and the web forms, with or without
     * www, all resolve. An empty name, another host or blank input give null.
     */
    @Test fun scannedLinksReachTheirTargetsAndForeignOnesAreNull() {
        assertEquals(ScannedLink.Person("anna"), ScannedLink.from(" vortex://user/anna\n"))
        assertEquals(ScannedLink.Invite("AbC"), ScannedLink.from("vortex://join/AbC"))
        assertEquals(ScannedLink.QrLogin("q1"), ScannedLink.from("https://scanlink.example/qr/q1"))
        assertEquals(ScannedLink.Person("bob"), ScannedLink.from("scanlink.example/@bob"))
        assertEquals(ScannedLink.Invite("x9"), ScannedLink.from("https://www.scanlink.example/j/x9"))
        assertNull(ScannedLink.from("https://scanlink.example/@"))
        assertNull(ScannedLink.from("https://elsewhere.example/@bob"))
        assertNull(ScannedLink.from("vortex://user/"))
        assertNull(ScannedLink.from("   "))
    }

    /**
     * Mia is online, so she comes first; Eve then Zoe follow by last seen, newest first. Bea and
     * Adam have no time, and Adam, the one built with known false, ends up after Bea even though
     * his name sorts first. An unknown sort key falls back to LastSeen.
     */
    @Test fun lastSeenPutsOnlineFirstThenMostRecentThenByName() {
        val rows = listOf(
            row("1", "Zoe", seen = "2024-01-01T00:00:00Z"),
            row("2", "Adam", known = false),
            row("3", "Mia", online = true),
            row("4", "Eve", seen = "2024-05-01T00:00:00Z"),
            row("5", "Bea"),
        )
        val collator = Collator.getInstance(Locale.ENGLISH)
        assertEquals(listOf("Mia", "Eve", "Zoe", "Bea", "Adam"),
            ContactRow.sorted(rows, ContactSort.LastSeen, collator).map { it.name })
        assertEquals(listOf("Adam", "Bea", "Eve", "Mia", "Zoe"),
            ContactRow.sorted(rows, ContactSort.Name, collator).map { it.name })
        assertEquals(ContactSort.LastSeen, ContactSort.of("unknown"))
    }

    @Test fun matchIgnoresCaseAccentsAndTheAtSign() {
        val r = row("émile", "Émile Zola")
        assertTrue(r.matches("@emile", Locale.ENGLISH))
        assertTrue(r.matches("ZOLA", Locale.ENGLISH))
        assertFalse(r.matches("@", Locale.ENGLISH))
    }
}
