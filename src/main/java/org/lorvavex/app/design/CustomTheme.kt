package org.lorvavex.app.design

import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import org.lorvavex.app.R

/**
 * A user-built theme: a palette on top of a base [ChatBackground]
 * pattern, plus an optional [wallpaper].
 *
 * Every colour is a bare RGB hex string ("8C6D1F").
 */
@Serializable
data class CustomTheme(
    val id: String,
    val name: String,
    val base: String,                 // ChatBackground id — the default pattern
    val wallpaper: CustomBackground? = null,
    val accent: String,
    val outgoing: List<String>,       // bubble gradient, 1..3 stops
    val outgoingText: String,
    val incoming: String,
    val incomingText: String,
    val link: String,
    val meta: String,
) {
    /** The built-in background named by [base]. */
    val baseTheme: ChatBackground get() = ChatBackground.of(base)

    /** The full look: the custom wallpaper if there is one, otherwise [baseTheme]. */
    val look: ThemeLook
        get() {
            // A custom wallpaper overrides the base pattern.
            val background = if (wallpaper != null) LookBackground.Custom(wallpaper) else LookBackground.Builtin(baseTheme)
            return ThemeLook(background, this)
        }

    val isValid: Boolean get() {
        // The id must be 1 to 16 letters or digits; the 8-character ids from newId always fit.
        if (id.isEmpty() || id.length > 16 || !id.all { it.isLetterOrDigit() }) return false
        // Blank or whitespace-only names fail. The 40-character limit counts the untrimmed name.
        if (name.trim().isEmpty() || name.length > 40) return false
        if (outgoing.size !in 1..3) return false
        // The base must name an existing ChatBackground entry, every colour, including each
        // gradient stop, must pass isHex, and a wallpaper must pass its own isValid.
        return (listOf(accent, outgoingText, incoming, incomingText, link, meta) + outgoing)
            .all { isHex(it) } && ChatBackground.entries.any { it.id == base } && wallpaper?.isValid != false
    }

    // — Sharing: a `https://linkhost.example/theme/<payload>` link ————————————
    // The payload is the theme's JSON as padless base64url.

    fun encoded(): String {
        // This uses the compact codec rather than the pretty one, which keeps the link short.
        val jsonBytes = ThemeCodec.json.encodeToString(serializer(), this).encodeToByteArray()
        // Without padding the link never contains '='.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(jsonBytes)
    }

    /**
     * The payload is re-encoded on every read.
     */
    val shareLink: String get() = "https://linkhost.example/theme/${encoded()}"

    /** The theme as a standalone pretty-printed JSON file. */
    fun fileJson(): String = ThemeCodec.pretty.encodeToString(serializer(), this)

    companion object {
        /** Starting points a user can build a theme from. */
        val presets: List<CustomTheme> = listOf(
            CustomTheme(
                "gold", "Золото", "obsidian", null, accent = "C9A227",
                outgoing = listOf("8C6D1F", "E8C87A", "C9A227"), outgoingText = "0A0906",
                incoming = "2A2822", incomingText = "F5F3EE", link = "E8C87A", meta = "736E63",
            ),
            CustomTheme(
                "sapphire", "Сапфир", "midnight", null, accent = "6F8FE0",
                outgoing = listOf("2F4A8C", "4F74C8"), outgoingText = "F3F6FF",
                incoming = "22252E", incomingText = "ECEFF6", link = "9DB4F0", meta = "737A8C",
            ),
            CustomTheme(
                "emerald", "Изумруд", "carbon", null, accent = "3FB483",
                outgoing = listOf("1F6B4D", "34A374"), outgoingText = "F1FFF8",
                incoming = "1E2622", incomingText = "E9F3EE", link = "7ED9B0", meta = "6C7F76",
            ),
            CustomTheme(
                "garnet", "Гранат", "ember", null, accent = "D0565F",
                outgoing = listOf("7A1F2B", "B23A48"), outgoingText = "FFF3F4",
                incoming = "2A2021", incomingText = "F6ECEC", link = "F09AA2", meta = "86716F",
            ),
            CustomTheme(
                "graphite", "Графит", "smoke", null, accent = "A8A296",
                outgoing = listOf("4A4843", "6A675F"), outgoingText = "F5F3EE",
                incoming = "26252A", incomingText = "EDEBE6", link = "D6D0C2", meta = "77736A",
            ),
            CustomTheme(
                "pearl", "Жемчуг", "sand", null, accent = "A8851C",
                outgoing = listOf("E9D8A6", "D9BF73"), outgoingText = "1A1508",
                incoming = "FFFFFF", incomingText = "17150F", link = "8C6D1F", meta = "8B857A",
            ),
        )

        /**
         * A fresh starting point for a user-built theme: the gold palette on
         * the plain background.
         */
        fun fresh(name: String, id: String = newId()): CustomTheme = CustomTheme(
            id = id, name = name, base = ChatBackground.Plain.id, wallpaper = null,
            accent = "C9A227", outgoing = listOf("8C6D1F", "E8C87A", "C9A227"),
            outgoingText = "0A0906", incoming = "2A2822", incomingText = "F5F3EE",
            link = "E8C87A", meta = "736E63",
        )

        /** A random 8-character lowercase id. */
        fun newId(): String =
            UUID.randomUUID().toString().replace("-", "").take(8).lowercase()

        /** Decodes a `…/theme/<payload>` tail, or null if invalid. */
        fun fromEncoded(tail: String): CustomTheme? {
            // The cap bounds work on pasted links: 8000 base64 characters decode to at most 6000
            // bytes of JSON.
            if (tail.isEmpty() || tail.length >= 8000) return null
            // Only the base64url alphabet and '=' pass, so anything else is rejected before
            // decoding.
            if (!tail.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '=' }) return null
            // Trailing '=' is stripped so padded and padless links both decode. A malformed
            // payload throws, and that becomes null.
            val bytes = runCatching { Base64.getUrlDecoder().decode(tail.trimEnd('=')) }.getOrNull() ?: return null
            return fromJson(bytes.decodeToString())
        }

        /** Decodes a theme file, or null if it is not one. */
        fun fromFileBytes(bytes: ByteArray): CustomTheme? {
            // Files of 64 KiB (65536 bytes) or larger are rejected before parsing.
            if (bytes.size >= 64 * 1024) return null
            return fromJson(bytes.decodeToString())
        }

        /**
         * Parses a [CustomTheme] from JSON and verifies it; null if it does not
         * parse or is not valid.
         */
        private fun fromJson(text: String): CustomTheme? {
            // Malformed JSON or a missing required field throws, which becomes null here.
            val theme = runCatching { ThemeCodec.json.decodeFromString(serializer(), text) }.getOrNull()
            // A parsed theme still has to pass isValid, so shared links and files can't introduce
            // out-of-range data.
            return theme?.takeIf { it.isValid }
        }

        /** The localized title for a preset id, or null for any other theme. */
        fun presetTitleRes(id: String): Int? = when (id) {
            "gold" -> R.string.theme_preset_gold
            "emerald" -> R.string.theme_preset_emerald
            "sapphire" -> R.string.theme_preset_sapphire
            "garnet" -> R.string.theme_preset_garnet
            "graphite" -> R.string.theme_preset_graphite
            "pearl" -> R.string.theme_preset_pearl
            else -> null
        }
    }
}
