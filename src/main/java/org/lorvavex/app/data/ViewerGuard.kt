package org.lorvavex.app.data

/**
 * Marks a set of media as protected, identified per item by [MediaItem.id].
 */
data class ViewerGuard(val protectedIds: Set<String>) {

    /** Whether the given item is protected. */
    fun protects(item: MediaItem): Boolean = item.id in protectedIds

    /** true when at least one item is protected. */
    val any: Boolean get() = protectedIds.isNotEmpty()

    /**
     * Guards match on id alone, so items sharing an id are protected together and repeated ids
     * collapse in the set; messages without media add nothing, and Open's empty set keeps any
     * false.
     */
    companion object {
        /** The guard that protects nothing. */
        val Open = ViewerGuard(emptySet())

        /** Protects every item in the given list. */
        fun all(items: List<MediaItem>): ViewerGuard =
            ViewerGuard(items.mapTo(HashSet()) { it.id })

        /**
         * Protects the media of the messages that satisfy [isProtected].
         */
        fun of(messages: List<Message>, isProtected: (Message) -> Boolean): ViewerGuard =
            ViewerGuard(
                messages.filter(isProtected)
                    .flatMapTo(HashSet()) { message -> message.media.map { it.id } }
            )
    }
}
