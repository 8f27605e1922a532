package org.lorvavex.app.data

import kotlinx.serialization.Serializable

/**
 * The WebApp the bot uses as its main app.
 */
@Serializable
data class BotMainApp(
    val id: String = "",
    val shortName: String = "",
    val name: String = "",
    /** Defaults to `"compact"`. */
    val launchMode: String = "compact",
) {
    /** True when both `id` and `name` are non-blank. */
    val valid: Boolean get() = id.isNotBlank() && name.isNotBlank()
}
