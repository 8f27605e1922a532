/*
 * Describes a mini app launch as a kotlinx-serializable data class; every property has a default,
 * so JSON lacking a key decodes to an empty value, false, or null.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class MiniAppLaunch(
    val launchId: String = "",
    val app: MiniAppCard = MiniAppCard(),
    val url: String = "",
    val allowedOrigins: List<String> = emptyList(),
    val launchMode: String = "compact",
    val initData: String = "",
    val initDataUnsafe: JsonObject = JsonObject(emptyMap()),
    val canSendData: Boolean = false,
    val canAnswerQuery: Boolean = false,
    val writeAccess: Boolean = false,
    val inspectable: Boolean = false,
    val sdkVersion: String = "",
    val expiresAt: String? = null,
) {
    /**
     * Prints only the app's short name and launch mode, leaving url, initData and the other fields
     * out of the text.
     */
    override fun toString(): String =
        "MiniAppLaunch(app=${app.shortName}, mode=$launchMode)"
}
