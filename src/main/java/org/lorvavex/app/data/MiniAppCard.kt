/*
 * Describes a mini app as serializable data whose fields all have defaults, so input missing any
 * keys still decodes.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MiniAppCard(
    val id: String = "",
    val shortName: String = "",
    val name: String = "",
    val description: String = "",
    val icon: String? = null,
    val previews: List<MiniAppPreview> = emptyList(),
    val domain: String = "",
    val verified: Boolean = false,
    val ageRating: String = "4+",
    val launchMode: String = "compact",
    val isMain: Boolean = false,
    val privacyPolicyUrl: String? = null,
    val bot: MiniAppBotInfo = MiniAppBotInfo(),
    val link: String = "",
) {
    /**
     * A card is valid only when id and name contain non-whitespace text, so a card built from
     * defaults is invalid.
     */
    val valid: Boolean get() = id.isNotBlank() && name.isNotBlank()

    fun ref(): MiniAppRef = MiniAppRef(id, shortName, name, domain, verified)
}
