/*
 * Serializable record where only id and url lack defaults, so decoded input must supply just those
 * two fields.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SavedGif(
    val id: String,
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val emoji: String = "",
    val uses: Int = 0,
    val savers: Int? = null,
    val savedAt: String? = null,
)
