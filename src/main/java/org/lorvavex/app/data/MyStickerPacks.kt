package org.lorvavex.app.data

/** The user's sticker packs and which of them are archived. */
data class MyStickerPacks(
    val packs: List<StickerPack>,
    /** Pack ids the user archived. */
    val archived: Set<String>,
) {
    /** Unarchived packs, in order. */
    val active get() = packs.filter { it.id !in archived }

    /** Archived packs, in order. */
    val archivedPacks get() = packs.filter { it.id in archived }
}
