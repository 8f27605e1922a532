package org.lorvavex.app.ui.newchat

/** One letter's worth of contacts, already sorted. */
internal data class ContactSection(val letter: String, val people: List<Person>) {
    val key: String get() = key(letter)

    companion object {
        // For example, "A" gives "newchat.letter.A". sectionFor builds keys through here, so they
        // match.
        fun key(letter: String): String = "newchat.letter.$letter"
    }
}
