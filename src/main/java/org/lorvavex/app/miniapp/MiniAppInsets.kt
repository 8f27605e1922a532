/*
 * Holds four integer insets, each zero by default, and turns them into a JSON object with one
 * number per side.
 */
package org.lorvavex.app.miniapp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

data class MiniAppInsets(
    val top: Int = 0,
    val bottom: Int = 0,
    val left: Int = 0,
    val right: Int = 0,
) {
    /** The insets as a JSON object. */
    fun json(): JsonObject = buildJsonObject {
        put("top", top)
        put("bottom", bottom)
        put("left", left)
        put("right", right)
    }
}
