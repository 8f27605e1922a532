/*
 * Link metadata that deserializes with every field optional, and judges whether it holds anything
 * worth showing.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LinkPreview(
    val url: String = "",
    val title: String? = null,
    val description: String? = null,
    val image: String? = null,
    val siteName: String? = null,
) {
    /**
     * A preview with only url or siteName set counts as not useful.
     */
    fun isUseful(): Boolean =
        !title.isNullOrBlank() || !description.isNullOrBlank() || !image.isNullOrBlank()
}
