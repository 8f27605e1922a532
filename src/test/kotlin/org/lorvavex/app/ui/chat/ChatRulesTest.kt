/*
 * Unit checks of pure chat rules: which items layerPlan puts in a message's main menu, and where
 * startsSeries and startsDay break the feed between two neighbouring messages, with null standing
 * for the top of the feed.
 */
package org.lorvavex.app.ui.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lorvavex.app.data.Message

/** The rules the conversation jobs rest on: the message menu and the feed's series and days. */
class ChatRulesTest {
    /**
     * Builds a Message in chat "c". Only the id, sender, time, pending flag and clientId vary
     * between cases.
     */
    private fun msg(id: String, sender: String, at: String, text: String? = "x", pending: Boolean = false, clientId: String? = null) =
        Message(id = id, chatId = "c", senderId = sender, content = text, createdAt = at, pending = pending, clientId = clientId)

    @Test fun menuOffersWhatTheMessageAllows() {
        // Of layerPlan's nine positional arguments, only the third (true for my line) and the last
        // (true for protected content) differ between these calls.
        val mine = layerPlan(msg("1", "me", "2026-01-01T10:00:00Z"), false, true, false, false, true, false, null, false)
        assertTrue(MessageMenuItem.Edit in mine.main && MessageMenuItem.Delete in mine.main)
        assertFalse(MessageMenuItem.Report in mine.main)
        val theirs = layerPlan(msg("2", "peer", "2026-01-01T10:00:00Z"), false, false, false, false, true, false, null, false)
        assertTrue(MessageMenuItem.Report in theirs.main && MessageMenuItem.DeleteForMe in theirs.main)
        assertFalse(MessageMenuItem.Edit in theirs.main)
        // Protected content: no copy, no forward.
        val guarded = layerPlan(msg("3", "peer", "2026-01-01T10:00:00Z"), false, false, false, false, true, false, null, true)
        assertFalse(MessageMenuItem.Copy in guarded.main || MessageMenuItem.Forward in guarded.main)
        // A failed send can only be retried or discarded.
        val failed = layerPlan(msg("failed:a-1", "me", "2026-01-01T10:00:00Z", pending = true, clientId = "a-1"), false, true, false, false, true, false, null, false)
        assertEquals(listOf(MessageMenuItem.Retry, MessageMenuItem.Discard), failed.main)
    }

    /**
     * The same sender 4 minutes apart stays in one series, while 16 minutes apart starts a new
     * one. A different sender starts one even a minute later, and a later calendar day starts a
     * new day.
     */
    @Test fun feedBreaksSeriesAndDays() {
        val a = msg("a", "u1", "2026-01-01T10:00:00Z")
        val b = msg("b", "u1", "2026-01-01T10:04:00Z")
        val c = msg("c", "u1", "2026-01-01T10:20:00Z")
        val d = msg("d", "u2", "2026-01-01T10:21:00Z")
        assertTrue(startsSeries(null, a))
        assertFalse(startsSeries(a, b))
        assertTrue(startsSeries(b, c))
        assertTrue(startsSeries(c, d))
        assertTrue(startsDay(null, a))
        assertFalse(startsDay(a, b))
        assertTrue(startsDay(a, msg("e", "u1", "2026-01-03T10:00:00Z")))
    }
}
