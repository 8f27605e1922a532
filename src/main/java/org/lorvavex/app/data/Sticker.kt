/*
 * Serializable sticker record: id and url are required when decoding, while emoji may be omitted.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Sticker(val id: String, val url: String, val emoji: String = "")
