package org.lorvavex.app.data

/** Qué emojis muestra un panel de reacciones. */
sealed interface ReactionPanel {
    data object None : ReactionPanel
    data object Catalog : ReactionPanel
    /**
     * The list is kept as given; empty or repeated entries are accepted.
     */
    data class Only(val emoji: List<String>) : ReactionPanel
}
