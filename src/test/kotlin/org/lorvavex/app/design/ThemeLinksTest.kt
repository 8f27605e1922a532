/*
 * Checks three pure pieces of the theme code against one preset: turning a shared link into a
 * CustomTheme, reading a stored theme list through ThemeCodec, and adding a theme to a capped
 * list. Each variant is built with copy, so it differs from a valid theme in one field only.
 */
package org.lorvavex.app.design

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Shared theme links and the custom theme store, as MainActivity and AppPreferences use them. */
class ThemeLinksTest {

    /**
     * Index 1 serves as a known-valid theme, so presets must hold at least two entries.
     */
    private val sapphire = CustomTheme.presets[1]

    @Test
    fun sharedThemeLinkDecodesToTheTheme() {
        assertEquals(sapphire, themeFromLink("vortex://theme/${sapphire.encoded()}"))
        assertEquals(sapphire, themeFromLink("https://linkhost.example/theme/${sapphire.encoded()}/?from=chat"))
        assertNull(themeFromLink("vortex://theme/not*base64"))
        assertNull(themeFromLink("https://elsewhere.example/theme/${sapphire.encoded()}"))
        // A well-formed payload of an invalid theme (no bubble colours) is refused.
        assertNull(themeFromLink("vortex://theme/${sapphire.copy(outgoing = emptyList()).encoded()}"))
        // So is one whose wallpaper has a single colour.
        assertNull(themeFromLink("vortex://theme/${sapphire.copy(wallpaper = CustomBackground(listOf("2F4A8C"))).encoded()}"))
    }

    @Test
    fun storedThemesDropInvalidAndRepeatedEntries() {
        val broken = sapphire.copy(id = "broken", accent = "nothex")
        val twin = sapphire.copy(name = "Twin")
        val raw = ThemeCodec.encodeThemes(listOf(sapphire, broken, twin))
        // The list is encoded as sapphire, broken, twin. Broken fails on its accent. Twin shares
        // sapphire's id under another name and is dropped, so the first entry with an id wins.
        assertEquals(listOf(sapphire), ThemeCodec.themes(raw))
        assertEquals(emptyList<CustomTheme>(), ThemeCodec.themes("{not json"))
    }

    @Test
    fun addingThemesKeepsTheLimitAndMintsIdsOnClash() {
        val (same, existing) = listOf(sapphire).adding(sapphire)
        assertEquals(listOf(sapphire), same)
        assertEquals(sapphire, existing)

        // A different theme with a clashing id gets its id from the supplied lambda, here
        // "fresh1". An exact duplicate leaves the list as it was and returns the entry already
        // there.
        val (two, renamed) = listOf(sapphire).adding(sapphire.copy(name = "Copy")) { "fresh1" }
        assertEquals("fresh1", renamed?.id)
        assertEquals(2, two.size)

        val full = (1..CUSTOM_THEMES_LIMIT).map { sapphire.copy(id = "t$it") }
        val (unchanged, refused) = full.adding(sapphire.copy(id = "extra"))
        assertNull(refused)
        // Refusal at CUSTOM_THEMES_LIMIT returns null and the very same list instance, which ===
        // checks rather than equality.
        assertTrue(unchanged === full)
    }
}
