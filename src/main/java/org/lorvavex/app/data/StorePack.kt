/*
 * Serializable sticker pack; absent fields take defaults and the "_count" key decodes into counts.
 */
package org.lorvavex.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StorePack(
    val id: String,
    val title: String,
    val slug: String,
    val installs: Int = 0,
    val owner: PackOwner? = null,
    val stickers: List<Sticker> = emptyList(),
    @SerialName("_count") val counts: PackCounts? = null,
) {
    /**
     * Prefers the decoded total over the loaded list's size.
     */
    val count: Int get() = counts?.stickers ?: stickers.size
    val authorName: String get() = owner.authorName().orEmpty()
}
