/*
 * A serializable body pairing a JSON settings object with an optional version, null when absent.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class PreferenceBody(
    val value: JsonObject,
    val version: Int? = null,
)
