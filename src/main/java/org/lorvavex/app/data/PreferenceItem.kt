/*
 * Serializable preference entry with a required key; a missing value or updatedAt decodes as null,
 * a missing version as zero.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class PreferenceItem(
    val key: String,
    val value: JsonObject? = null,
    val version: Int = 0,
    val updatedAt: String? = null,
)
