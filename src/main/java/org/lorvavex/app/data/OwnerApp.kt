/*
 * Holds one mini app record for kotlinx.serialization, with a default for every field so that
 * absent keys still decode. The getters below derive flags and a link from status and links.
 */
package org.lorvavex.app.data

import kotlinx.serialization.Serializable

@Serializable
data class OwnerApp(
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
    val appUrl: String = "",
    val allowedHosts: List<String> = emptyList(),
    val status: String = "active",
    val blockedReason: String? = null,
    val links: OwnerAppLinks? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
) {
    /**
     * Matches are exact and case-sensitive, so "Hidden" or the default "active" make this and
     * isBlocked both false.
     */
    val isHidden: Boolean get() = status == "hidden"
    val isBlocked: Boolean get() = status == "blocked"
    /**
     * A null links, a null app, or a blank app such as " " falls back to link.
     */
    val appLink: String get() = links?.app?.takeIf { it.isNotBlank() } ?: link

    /**
     * Only these five fields are passed on.
     */
    fun ref() = MiniAppRef(id, shortName, name, domain, verified)
}
