/*
 * Pins down two parts of the mini-app bridge. MiniAppProtocol.parse turns a page's JSON text into
 * a call or a refusal. MiniAppGate's limits read time only from the lambda it is given, so the
 * test moves time by changing a local variable.
 */
package org.lorvavex.app.miniapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lorvavex.app.miniapp.MiniAppProtocol.Parsed

/** The bridge's frame rules and rate limits: what a page's message must look like to be heard. */
class MiniAppBridgeRulesTest {
    @Test fun wellFormedCallsParseAndBadFramesEchoTheirIdWhenTheyHaveOne() {
        assertEquals(
            Parsed.Call(BridgeCall(7, "storage.get", JsonObject(mapOf("key" to JsonPrimitive("k"))))),
            MiniAppProtocol.parse("""{"v":1,"id":7,"method":"storage.get","params":{"key":"k"}}"""),
        )
        assertEquals(Parsed.Call(BridgeCall(8, "ready", JsonObject(emptyMap()))), MiniAppProtocol.parse("""{"v":1,"id":8,"method":"ready"}"""))
        // Text that is not an object, or whose id is not a number, gives Bad(null). Once a numeric
        // id is read, a wrong version, a three-part method or array params give Bad with that id.
        assertEquals(Parsed.Bad(null), MiniAppProtocol.parse("[1,2]"))
        assertEquals(Parsed.Bad(null), MiniAppProtocol.parse("""{"v":1,"id":"5","method":"ready"}"""))
        assertEquals(Parsed.Bad(9), MiniAppProtocol.parse("""{"v":2,"id":9,"method":"ready"}"""))
        assertEquals(Parsed.Bad(10), MiniAppProtocol.parse("""{"v":1,"id":10,"method":"a.b.c"}"""))
        assertEquals(Parsed.Bad(11), MiniAppProtocol.parse("""{"v":1,"id":11,"method":"ready","params":[1]}"""))
    }

    @Test fun gateLimitsMessagesLinksAndTouchAge() {
        var clock = 10_000L
        val gate = MiniAppGate { clock }
        // Fifty messages pass at one instant and the fifty-first is refused; a second later they
        // pass again.
        repeat(50) { assertTrue(gate.takeMessage()) }
        assertFalse(gate.takeMessage())
        clock += 1_000
        assertTrue(gate.takeMessage())

        assertTrue(gate.takeLink())
        // Links need a full 1,000 ms between them: 999 ms is refused, 1,000 passes.
        clock += 999
        assertFalse(gate.takeLink())
        clock += 1
        assertTrue(gate.takeLink())

        assertFalse(gate.recentTouch())
        gate.touched()
        // A touch stays recent for 2,000 ms and no longer.
        clock += 2_000
        assertTrue(gate.recentTouch())
        clock += 1
        assertFalse(gate.recentTouch())
    }
}
