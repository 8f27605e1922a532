/*
 * Serializable holder of a sticker count, which decodes as zero when the field is absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class PackCounts(
    val stickers: Int = 0,
)
