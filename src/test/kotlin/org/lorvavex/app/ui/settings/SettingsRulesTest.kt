/*
 * Tests four settings helpers as plain functions, with no shared state. They cover moving people
 * and groups between a privacy rule's always and never lists, turning a day count into an away
 * label, splitting storage sizes into display shares, and spacing a phone number.
 */
package org.lorvavex.app.ui.settings

import org.junit.Assert.assertEquals
import org.junit.Test
import org.lorvavex.app.data.PrivacyRule

/** The rules the privacy, away-deletion, storage and phone rows rest on. */
class SettingsRulesTest {
    @Test fun exceptionsMoveBetweenAlwaysAndNever() {
        val rule = PrivacyRule("contacts", always = listOf("a"), never = listOf("b", "c"), neverChats = listOf("g"))
        // "b" is given twice but comes out once in always and leaves never. "c" is not named, so
        // it stays in never. Group "g" moves from neverChats to alwaysChats.
        val allowed = rule.withCallExceptions(forAlways = true, people = listOf("b", "b"), groups = listOf("g"))
        assertEquals(listOf("b"), allowed.always)
        assertEquals(listOf("c"), allowed.never)
        assertEquals(listOf("g"), allowed.alwaysChats)
        assertEquals(emptyList<String>(), allowed.neverChats)
        // Moving back with forAlways false takes "b" out of always and into never.
        val muted = allowed.withCallExceptions(forAlways = false, people = listOf("b"), groups = emptyList())
        assertEquals(emptyList<String>(), muted.always)
        assertEquals(listOf("b"), muted.never)
    }

    @Test fun awayPeriodsReadAsYearsOrMonths() {
        // Both null and zero days read as never.
        assertEquals(AwayLabel.Never, awayLabel(null))
        assertEquals(AwayLabel.Never, awayLabel(0))
        assertEquals(AwayLabel.Years(1), awayLabel(365))
        assertEquals(AwayLabel.Months(6), awayLabel(180))
        // Ten days is under a month, yet it still reads as one month, not zero.
        assertEquals(AwayLabel.Months(1), awayLabel(10))
    }

    @Test fun storageSharesKeepAFloorAndSumToOne() {
        val shares = storageShares(listOf(990, 10))
        assertEquals(1f, shares.sum(), 0.001f)
        // For sizes 990 and 10, the small entry's raw share is 0.01. It is expected as a 0.04
        // floor plus 0.92 of that share, which is 0.0492. The two floors take 0.08 and the scaled
        // shares the other 0.92, so the sum is 1.
        assertEquals(0.04f + 0.01f * 0.92f, shares[1], 0.001f)
        // When no size is positive, every share is zero.
        assertEquals(listOf(0f, 0f), storageShares(listOf(0, -5)))
    }

    @Test fun phoneNumbersAreGroupedAfterTheCountryCode() {
        // The country code "7" is split off and the rest is grouped in threes, leaving a lone last
        // digit. The second case shows spaces, dashes and the plus sign being dropped first.
        assertEquals("+7 916 123 456 7", prettyPhone("79161234567"))
        assertEquals("+375 291 234 567", prettyPhone("+375 29 123-45-67"))
        // A short number comes back unchanged.
        assertEquals("12345", prettyPhone("12345"))
    }
}
