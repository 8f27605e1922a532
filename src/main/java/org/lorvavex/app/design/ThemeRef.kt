/*
 * Converts theme references to and from prefixed strings; parse returns null for null input,
 * unknown prefixes or unmatched background ids.
 */
package org.lorvavex.app.design

// Ссылка на тему. Сериализуется в строку: "b:<id фона>" или "c:<id пользовательской темы>".
sealed interface ThemeRef {
    data class Builtin(val theme: ChatBackground) : ThemeRef {
        override val raw: String
            get() = "b:${theme.id}"
    }

    data class Custom(val id: String) : ThemeRef {
        override val raw: String
            get() = "c:$id"
    }

    val raw: String

    companion object {
        fun parse(raw: String?): ThemeRef? = when {
            raw == null -> null
            raw.startsWith("b:") -> ChatBackground.entries.firstOrNull { it.id == raw.substring(2) }?.let(::Builtin)
            // The 3..18 length range includes the two-character prefix, so custom ids must be 1 to
            // 16 characters long.
            raw.startsWith("c:") && raw.length in 3..18 -> Custom(raw.substring(2))
            else -> null
        }
    }
}
