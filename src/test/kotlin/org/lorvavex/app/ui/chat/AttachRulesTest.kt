/*
 * Pins down noticeFor(picked, refusals): null without refusals, a one-file template for one
 * refusal, and otherwise the counts plus the commonest reason.
 */
package org.lorvavex.app.ui.chat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.lorvavex.app.R

/** Which notice a pick of attachments with refused files gets (job 27). */
class AttachRulesTest {
    @Test fun refusedAttachmentsAreCountedAndTheMostCommonReasonNamed() {
        assertNull(noticeFor(3, emptyList()))
        val one = noticeFor(1, listOf(Refusal.TooBig))!!
        assertEquals(R.string.attach_failed_one, one.template)
        // Three refused of four picked gives args (3, 4), and TooBig twice beats Blocked once for
        // the reason.
        val some = noticeFor(4, listOf(Refusal.Blocked, Refusal.TooBig, Refusal.TooBig))!!
        assertEquals(listOf<Any>(3, 4), some.args)
        assertEquals(R.string.attach_reason_too_big, some.reason)
    }
}
