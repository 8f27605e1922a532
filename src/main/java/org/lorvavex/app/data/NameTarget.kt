package org.lorvavex.app.data

/** What resolving a `@name` turns into.
 */
sealed interface NameTarget {
    /** A person, by username. */
    data class Person(val username: String) : NameTarget

    /** A public channel card. */
    data class Channel(val card: PublicChannelCard) : NameTarget

    /** The handle moved; [to] is where it points now. */
    data class Moved(val to: String) : NameTarget

    /** A bot, by username. */
    data class Bot(val username: String) : NameTarget

    /** Nothing under that name. */
    data object Missing : NameTarget
}
