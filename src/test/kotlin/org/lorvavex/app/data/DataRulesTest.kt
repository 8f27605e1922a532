/*
 * Tests the pure checks for public names, bot app short names and URLs, bot profile policy and
 * language codes. Each test feeds sample strings and asserts what comes back. A problem is
 * reported as a string key, and null means the input passed.
 */
package org.lorvavex.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The pure rules data/ holds for names, app URLs and bot profiles. */
class DataRulesTest {
    @Test fun publicNamesReportTheFirstProblemAndLinksTakeOnlyValidNames() {
        // The dash is reported as invalid characters, the first problem problem() finds here.
        assertEquals("name_invalid_chars", PublicNameRules.problem("ab-c"))
        assertEquals("name_too_short", PublicNameRules.problem(""))
        assertEquals("name_first_letter", PublicNameRules.problem("1news"))
        assertEquals("name_double_underscore", PublicNameRules.problem("my__news"))
        assertEquals("name_bot_suffix", PublicNameRules.problem("NewsBot"))
        assertNull(PublicNameRules.problem("daily_news"))
        // linkName trims the spaces around a name but returns null for a name it rejects, such as
        // one ending in an underscore.
        assertEquals("daily_news", PublicNameRules.linkName(" daily_news "))
        assertNull(PublicNameRules.linkName("news_"))
    }

    @Test fun appUrlsMustBePublicHttpsHosts() {
        assertEquals("short_name_reserved", BotAppRules.shortError("myfalcon_app"))
        assertNull(BotAppRules.shortError("Weather"))
        // The host comes back lowercased even with a port written with a leading zero. The parsed
        // URL is the first element of the returned pair.
        assertEquals("app.site.org", BotAppRules.parseUrl("https://App.site.org:0443/x", false).first?.host)
        assertEquals("url_invalid", BotAppRules.urlError("http://app.site.org", false))
        // A private-range IP and a .local host give url_forbidden, while a plain-http URL gives
        // url_invalid.
        assertEquals("url_forbidden", BotAppRules.urlError("https://10.0.0.1", false))
        assertEquals("url_forbidden", BotAppRules.urlError("https://shop.local", false))
        // With the second argument true, a plain-http localhost URL is accepted and marked stand.
        assertEquals(true, BotAppRules.parseUrl("http://localhost:3005", true).first?.stand)
    }

    @Test fun botProfilePolicyAndLanguage() {
        // When the first two arguments are equal, the given URL is ignored and FALCON_POLICY comes
        // back with false. Otherwise the trimmed URL comes back with true, and a non-https URL
        // gives null.
        assertEquals(BotProfilePolicy(BotRules.FALCON_POLICY, false), BotRules.profilePolicy("n", "n", "https://x.org/p", true))
        assertEquals(BotProfilePolicy("https://x.org/p", true), BotRules.profilePolicy("b", "n", " https://x.org/p ", true))
        assertNull(BotRules.profilePolicy("b", "n", "http://x.org/p", true))
        assertEquals("uk", BotRules.lang("uk-UA"))
        assertEquals("ru", BotRules.docsLang("uk"))
    }
}
