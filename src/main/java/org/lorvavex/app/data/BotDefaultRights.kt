package org.lorvavex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Saved per-place default admin rights. Each object (group / channel) maps
 * a right's API name to its value.
 */
@Serializable
data class BotDefaultRights(
    val group: JsonObject? = null,
    val channel: JsonObject? = null,
) {
    /**
     * API names set to true for a given place ("channel", anything else means group),
     * limited to rights known for that place.
     */
    fun enabled(place: String): Set<String> {
        val obj = if (place == "channel") channel else group
        // No saved object for this place means nothing is enabled.
        if (obj == null) return emptySet()
        val allowed = BotRight.of(place).mapTo(mutableSetOf()) { it.api }
        // Only names known for this place count, and only values reading as boolean true; nested
        // objects, arrays and JSON null are skipped.
        return obj.entries.filter { (api, v) ->
            api in allowed && (v as? JsonPrimitive)?.booleanOrNull == true
        }.map { it.key }.toSet()
    }
}
