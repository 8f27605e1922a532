/*
 * Holds a serializable sticker pack and derives its sticker total and author name.
 */
package org.lorvavex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PopularPack(
    val id: String,
    val title: String,
    val slug: String,
    val sends: Int = 0,
    val installed: Boolean = false,
    val stickers: List<Sticker> = emptyList(),
    @SerialName("_count") val counts: PackCounts? = null,
    val owner: PackOwner? = null,
) {
    /**
     * Uses the decoded _count stickers total when present, else the embedded list size; with no
     * counts and 3 stickers it reports 3.
     */
    val count: Int get() = counts?.stickers ?: stickers.size
    val authorName: String get() = owner.authorName().orEmpty()
}
