/*
 * Exercises MiniAppPolicy, the pure functions the mini-app host asks before it loads a page or
 * accepts a message. Origins are reduced to scheme, host and port, and server-sent origin lists
 * are filtered down to canonical entries. Navigations are sorted into allow, open outside or
 * block. Incoming messages pass checks in a fixed order, and the returned string names the first
 * that failed. The shared list holds a single https origin.
 */
package org.lorvavex.app.miniapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.lorvavex.app.miniapp.MiniAppPolicy.Navigation

/** The origin rules the mini-app host rests on: which pages load, which messages are heard. */
class MiniAppPolicyTest {
    private val origins = listOf("https://app.example.org")

    @Test fun originIsCanonicalAndRefusesOtherSchemesAndUserInfo() {
        // The uppercase scheme and host come back lowered, and the default port 443, the path and
        // the query are dropped. A non-default port such as 8080 stays.
        assertEquals("https://app.example.org", MiniAppPolicy.originOf("HTTPS://App.Example.org:443/path?q=1"))
        assertEquals("http://localhost:8080", MiniAppPolicy.originOf("http://localhost:8080/"))
        assertNull(MiniAppPolicy.originOf("javascript:alert(1)"))
        // Credentials in the authority make the whole URL refused, not just stripped.
        assertNull(MiniAppPolicy.originOf("https://user:pw@app.example.org/"))
        assertNull(MiniAppPolicy.originOf(null))
    }

    @Test fun trustedOriginsKeepOnlyCanonicalHttpsAndLocalHttpWhenAllowed() {
        // A repeat, an entry not already in canonical form, and plain http off localhost are
        // dropped. Local http stays, in input order, only when allowLocalHttp is true.
        val server = listOf("https://app.example.org", "https://app.example.org", "https://App.example.org/x",
            "http://localhost:8080", "http://evil.example.org")
        assertEquals(listOf("https://app.example.org"), MiniAppPolicy.trustedOrigins(server, allowLocalHttp = false))
        assertEquals(listOf("https://app.example.org", "http://localhost:8080"),
            MiniAppPolicy.trustedOrigins(server, allowLocalHttp = true))
    }

    @Test fun navigationKeepsTheMainFrameOnTheAppAndSendsOtherPagesOut() {
        assertEquals(Navigation.Allow, MiniAppPolicy.navigation("https://app.example.org/next", true, origins))
        // The boolean marks the main frame. There, an https page off the list is handed out as
        // External, while a non-web scheme is blocked. In a subframe, about:blank is allowed and
        // file: is blocked.
        assertEquals(Navigation.External("https://other.example.org/"),
            MiniAppPolicy.navigation("https://other.example.org/", true, origins))
        assertEquals(Navigation.Block, MiniAppPolicy.navigation("intent://scan#Intent;end", true, origins))
        assertEquals(Navigation.Allow, MiniAppPolicy.navigation("about:blank", false, origins))
        assertEquals(Navigation.Block, MiniAppPolicy.navigation("file:///etc/hosts", false, origins))
    }

    @Test fun incomingMessagesAreRefusedInOrderFrameOriginPageSize() {
        val page = "https://app.example.org/index.html"
        // Each call passes one more check than the last, which shows the order: main frame, sender
        // origin, page URL, then byte size.
        assertEquals("frame", MiniAppPolicy.incomingRefusal(false, "https://evil.example.org", page, origins, 1))
        assertEquals("origin", MiniAppPolicy.incomingRefusal(true, "https://evil.example.org", page, origins, 1))
        assertEquals("page", MiniAppPolicy.incomingRefusal(true, "https://app.example.org", "https://evil.example.org/", origins, 1))
        assertEquals("size", MiniAppPolicy.incomingRefusal(true, "https://app.example.org", page, origins, MiniAppPolicy.MAX_MESSAGE_BYTES + 1))
        // A size of exactly MAX_MESSAGE_BYTES is still accepted; only larger sizes are refused.
        assertNull(MiniAppPolicy.incomingRefusal(true, "https://app.example.org", page, origins, MiniAppPolicy.MAX_MESSAGE_BYTES))
    }

    @Test fun onlyKnownAppLinksOpenInside() {
        assertTrue(MiniAppPolicy.falconLinkAllowed("https://falconblack.org/bot/weather_bot/forecast?startapp=abc"))
        assertTrue(MiniAppPolicy.falconLinkAllowed("vortex://user/weather_bot?start=go"))
        // A trusted host used as a prefix of a longer host name does not count.
        assertFalse(MiniAppPolicy.falconLinkAllowed("https://falconblack.org.evil.example/bot/weather_bot"))
        assertTrue(MiniAppPolicy.isFalconHost("https://m.lorvavex.org/x"))
        assertFalse(MiniAppPolicy.isFalconHost("https://lorvavex.org.evil.example/"))
    }
}
