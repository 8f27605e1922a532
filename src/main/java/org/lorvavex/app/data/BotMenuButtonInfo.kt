/*
 * Serializable bot menu button settings, defaulting to a "commands" button with no text or app id.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
public data class BotMenuButtonInfo(
    val type: String = "commands",
    val text: String? = null,
    val appId: String? = null,
) {
    /**
     * Needs both the "web_app" type and a non-blank appId; an empty or whitespace-only id gives
     * false.
     */
    val isApp: Boolean get() = type == "web_app" && !appId.isNullOrBlank()
}
