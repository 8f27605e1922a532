/*
 * Serializable sticker limits; fields absent from decoded input keep their defaults.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StickersConfig(
    val titleMax: Int = 60,
    val perPackMax: Int = 120,
    val ownMax: Int = 20,
)
